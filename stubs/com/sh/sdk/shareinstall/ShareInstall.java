// Stand-in for the ShareInstall SDK (install attribution), whose service can't be had here. It has no
// install parameters until a caller's own setInstallParams gives it some, and reports to no one.
package com.sh.sdk.shareinstall;

import com.sh.sdk.shareinstall.listener.OnGetInstallParamsListener;
import com.sh.sdk.shareinstall.listener.OnReportRegisterListener;

public class ShareInstall {
    private static final ShareInstall INSTANCE = new ShareInstall();
    private String installParams;

    public static ShareInstall getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: the JSON parameters this install came with, or null for none. */
    public void setInstallParams(String installParams) {
        this.installParams = installParams;
    }

    public void getInstallParams(OnGetInstallParamsListener listener) {
        listener.onGetInstallFinish(installParams);
    }

    /** Nothing to report to here: answers success. */
    public void reportRegister(OnReportRegisterListener listener) {
        listener.onSuccess();
    }
}
