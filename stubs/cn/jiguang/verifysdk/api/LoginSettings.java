// Stand-in for the JVerification SDK's login settings: the stand-in shows no auth page, so it keeps none.
package cn.jiguang.verifysdk.api;

public class LoginSettings {
    public void setAutoFinish(boolean autoFinish) {
    }

    public void setTimeout(int timeout) {
    }

    public void setAuthPageEventListener(AuthPageEventListener authPageEventListener) {
    }
}
