// Stand-in for the JVerification SDK (one-tap sign-in through the carrier), which can't be had here and
// has no carrier network to reach: it answers on the caller's thread from a SIM number that only a
// caller's own setSimNumber gives it. None is set by default, so one-tap login fails until one is.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.util.Base64;

public class JVerificationInterface {
    private static String simNumber;

    /** Stand-in only: the number of the SIM in this device, or null for none. */
    public static void setSimNumber(String number) {
        simNumber = number;
    }

    /** Code 6000 with a login token made from the SIM's number, which the backend turns back. */
    public static void loginAuth(Context context, LoginSettings settings, VerifyListener listener) {
        if (simNumber == null) {
            listener.onResult(6001, "no SIM number to sign in with", null);
        } else {
            listener.onResult(6000, Base64.encodeToString(simNumber.getBytes(), Base64.NO_WRAP), "CM");
        }
    }
}
