/*
 * Holds one shared, non-cancelable loading dialog in a static field: show creates it only when
 * none is held, and dismiss closes it on the main thread and clears the field so the next show
 * builds a fresh one.
 */
package com.sm.zmkhdc.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LoadingManager {
    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context) {
        // A show while a dialog is held does nothing, so a single dismiss closes it however many
        // shows came before.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("加载中…");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /** May be called from OkHttp's thread: the dialog is closed on the main thread. */
    public static void dismissProgressDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }
}
