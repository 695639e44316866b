/*
 * Keeps one shared progress dialog in a static field so any caller can show or hide the spinner.
 * showProgress always dismisses the previous dialog first and builds a new one for the given
 * context; dismissProgress clears the field. Any exception in either call is swallowed.
 */
package com.yb.loc.stats;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.tzh.mob.R;

public class ProgressDialogHelper {
    static ProgressDialog progressDialog = null;

    public static void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    public static void showProgress(Context context) {
        try {
            dismissProgress();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            // The custom layout is applied after show(), because ProgressDialog sets its own
            // content view when it is first created, which would replace a layout set earlier.
            progressDialog.setContentView(R.layout.layout_custom_pb);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        } catch (Exception e) {

        }
    }
}
