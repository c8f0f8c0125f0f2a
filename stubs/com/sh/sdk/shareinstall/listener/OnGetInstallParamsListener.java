// Stand-in for the ShareInstall SDK's install parameters callback.
package com.sh.sdk.shareinstall.listener;

public interface OnGetInstallParamsListener {
    void onGetInstallFinish(String info);
}
