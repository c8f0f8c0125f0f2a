/*
 * Reads the install's channel once the app starts: ShareInstall passes its install parameters as
 * JSON to the listener, which parses them with Gson and keeps channels_code in the static
 * channelCode, next to the static token and phone.
 */
package com.sm.zmkhdc;

import android.app.Application;

import com.sh.sdk.shareinstall.ShareInstall;
import com.sh.sdk.shareinstall.listener.OnGetInstallParamsListener;
import com.sm.zmkhdc.bean.ChannelBean;
import com.sm.zmkhdc.utils.GsonUtils;

public class MyApplication extends Application {
    /** The install's channel; empty when it came with none, as the login forms can't send null. */
    public static String channelCode = "";
    public static String token;
    public static String phone;

    @Override
    public void onCreate() {
        super.onCreate();
        ShareInstall.getInstance().getInstallParams(new OnGetInstallParamsListener() {
            @Override
            public void onGetInstallFinish(String info) {
                ChannelBean channelBean = GsonUtils.GsonToBean(info, ChannelBean.class);
                // A body without channels_code, or null or empty params, for which GsonToBean
                // gives null, resets channelCode to "" instead of keeping a value from an earlier
                // call, as LaunchTest checks.
                channelCode = channelBean == null || channelBean.getChannels_code() == null ? "" : channelBean.getChannels_code();
            }
        });
    }
}
