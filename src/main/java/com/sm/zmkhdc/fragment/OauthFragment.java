/*
 * Offers one-tap login. Once the agreement box is ticked, JVerificationInterface.loginAuth runs,
 * and on success its content is posted to the login endpoint with type 'auto_login'. Any result
 * code other than 6000 shows a failure toast and moves the host LoginActivity's pager to index 1.
 * On a successful server reply, registration is reported through ShareInstall, the token and the
 * phone returned by the server are stored, and the home screen replaces the host. The agreement
 * line is built the same way as in MessLoginFragment.
 */
package com.sm.zmkhdc.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.sh.sdk.shareinstall.ShareInstall;
import com.sh.sdk.shareinstall.listener.OnReportRegisterListener;
import com.sm.zmkhdc.MyApplication;
import com.sm.zmkhdc.R;
import com.sm.zmkhdc.Url;
import com.sm.zmkhdc.activity.HomeActivity;
import com.sm.zmkhdc.activity.LoginActivity;
import com.sm.zmkhdc.activity.WebActivity;
import com.sm.zmkhdc.activity.WebActivity2;
import com.sm.zmkhdc.bean.TokenBean;
import com.sm.zmkhdc.utils.GsonUtils;
import com.sm.zmkhdc.utils.LoadingManager;
import com.sm.zmkhdc.utils.MyUtils;
import com.sm.zmkhdc.utils.SPUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OauthFragment extends Fragment implements View.OnClickListener {
    /**
     * Agreement checkbox; login is blocked until it is ticked.
     */
    CheckBox checkBox;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oauth, container, false);
        Button btn = view.findViewById(R.id.btn_next);
        btn.setOnClickListener(this);
        checkBox = view.findViewById(R.id.cb);
        TextView agreement = view.findViewById(R.id.agreement);
        setSpannableString(agreement);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the login button is wired to this listener.
        if (v.getId() == R.id.btn_next) {
            if (!checkBox.isChecked()) {
                Toast.makeText(getContext(), "同意协议后可登录", Toast.LENGTH_SHORT).show();
                return;
            }
            final LoginSettings settings = new LoginSettings();
            settings.setAutoFinish(true);
            settings.setTimeout(2000);
            AuthPageEventListener authPageEventListener = new AuthPageEventListener() {//添加授权页的点击事件监听
                @Override
                public void onEvent(int cmd, String msg) {

                }
            };
            settings.setAuthPageEventListener(authPageEventListener);
            JVerificationInterface.loginAuth(getContext(), settings, new VerifyListener() {
                @Override
                public void onResult(int code, String content, String operator) {
                    // Only code 6000 counts as success; content is then handed to login and sent
                    // there as the phone field.
                    if (code == 6000) {
                        Log.e("-------->", "------->code=" + code + " ,operator=" + operator);
                        login(content);

                    } else {
                        // Any other code toasts a hint to try another way and moves the pager to
                        // index 1; the host must be a LoginActivity, or the cast throws.
                        Toast.makeText(getContext(), "一键登录失败，请尝试其他登录方式", Toast.LENGTH_SHORT).show();
                        Log.e("-------->", "------->code=" + code + ", message=" + content);
                        LoginActivity loginActivity = (LoginActivity) getActivity();
                        // getActivity is null once the fragment has left its host, and then the
                        // page switch is skipped.
                        if (loginActivity != null) {
                            loginActivity.viewPager.setCurrentItem(1);
                        }
                    }
                }
            });


        }
    }

    /**
     * Posts the login form with type 'auto_login', carrying the content from loginAuth in the
     * phone field, the channel code and the same mobile_type string as the SMS login. The loading
     * dialog stays up until a reply or a network failure.
     */
    private void login(String content) {
        LoadingManager.showProgressDialog(getContext());
        String url = Url.BaseUrl + "login";
        String userAgent = MyUtils.getUserAgent(null, getContext());
        FormBody body = new FormBody.Builder()
                .add("channels_code", MyApplication.channelCode)
                .add("type", "auto_login")
                .add("phone", content)
                .add("mobile_type", android.os.Build.BRAND + "/" + android.os.Build.MODEL + "（" + android.os.Build.VERSION.RELEASE + "）")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", userAgent + "Zuyu_Android")
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("----------->", "onFailure: " + e.getMessage());
                // A network failure only dismisses the dialog; nothing is shown to the user.
                LoadingManager.dismissProgressDialog();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingManager.dismissProgressDialog();
                // The body is read outside the try and before the activity check, so it is
                // consumed even when the activity is gone.
                String str = response.body().string();
                Log.e("----------->", str);
                // The user may have left the screen before the answer came: then there is nothing
                // left to show it on.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                TokenBean tokenBean;
                // Parsing sits in its own try: on failure the exception message is toasted and the
                // callback returns before any state changes.
                try {
                    tokenBean = GsonUtils.GsonToBean(str, TokenBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if (tokenBean != null) {
                    // A nonzero code: the server's msg is toasted and nothing is stored.
                    if (tokenBean.getCode() != 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, tokenBean.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // Code 0 with null data falls through with no message and no navigation.
                        if (tokenBean.getData() != null) {
                            ShareInstall.getInstance().reportRegister(new OnReportRegisterListener() {
                                @Override
                                public void onSuccess() {
                                    Log.e("shareinstall", "reportRegister onSuccess");
                                }

                                @Override
                                public void onError() {
                                    Log.e("shareinstall", "reportRegister onError");
                                }
                            });
                            MyApplication.token = tokenBean.getData().getVid();
                            // Unlike the SMS login, the phone saved here comes from the reply
                            // data, since the user typed none.
                            MyApplication.phone = tokenBean.getData().getPhone();
                            Log.e("phone",MyApplication.phone);
                            // Saved to SPUtils as well as to the MyApplication statics, under the
                            // same keys as the SMS login.
                            SPUtils.putValue(activity, "token", tokenBean.getData().getVid());
                            SPUtils.putValue(activity, "phone", tokenBean.getData().getPhone());
                            // Because the host is finished, Back from the home screen does not
                            // return here.
                            activity.startActivity(new Intent(activity, HomeActivity.class));
                            activity.finish();
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the same agreement line as MessLoginFragment: the span over 10 to 16 opens
     * WebActivity and the one over 16 to 22 opens WebActivity2, both placed by indexOf over the
     * joined text.
     */
    public void setSpannableString(TextView textView) {
        String agreement1 = "点击按钮，即表示同意";
        String agreement2 = "《注册协议》";
        String agreement2_2 = "《隐私协议》";
        String text = agreement1 + agreement2 + agreement2_2;
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Both links are drawn in protocol_color on top of the default link styling.
                ds.setColor(getContext().getResources().getColor(R.color.protocol_color));
                // 去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(getContext(), WebActivity.class));
            }
        }, text.indexOf(agreement2), text.indexOf(agreement2) + agreement2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getContext().getResources().getColor(R.color.protocol_color));
                // 去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(getContext(), WebActivity2.class));
            }
        }, text.indexOf(agreement2_2), text.indexOf(agreement2_2) + agreement2_2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
        // LinkMovementMethod makes the TextView deliver taps to the spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
