/*
 * Shows toasts and two centred alert dialogs that share one custom layout with an icon, a title, a
 * message and a confirm button. The alerts consume every key event and ignore outside touches, so
 * only the confirm button closes them. showAlertDialog then runs the caller's click listener,
 * while showSimpleAlertDialog only closes. showToastAndProgress pairs a toast with the shared
 * spinner from ProgressDialogHelper.
 */
package com.yb.loc.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tzh.mob.R;
import com.yb.loc.stats.ProgressDialogHelper;

public class DialogUtils {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showAlertDialog(Context context, String text, View.OnClickListener listener) {
        final Dialog dialog = new Dialog(context);
        View view = View.inflate(context, R.layout.layout_custom_alert_dlg, null);
        ImageView ivIcon = view.findViewById(R.id.custom_dlg_icon);
        TextView tvTitle = view.findViewById(R.id.custom_dlg_title);
        TextView tvMessage = view.findViewById(R.id.custom_dlg_message);
        TextView tvPositive = view.findViewById(R.id.custom_dlg_positive);
        ivIcon.setImageResource(R.mipmap.ic_launcher);
        tvTitle.setText(context.getString(R.string.tips_title));
        tvMessage.setText(text);
        tvPositive.setText(context.getString(R.string.text_confirm));
        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {

                    }
                }
                // Runs after dismissal and receives the confirm view itself. A null listener just
                // closes the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        // Returning true consumes every key, including back, so setCancelable(true) below never
        // closes the dialog by key.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                return true;
            }
        });
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            Display d = window.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = window.getAttributes();
            // The dialog takes 89% of the display width; for example, 1080 px gives 961 px.
            lp.width = (int) (d.getWidth() * 0.89);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The progress dialog is non-cancelable, so the caller must call
     * ProgressDialogHelper.dismissProgress to remove it.
     */
    public static void showToastAndProgress(Context context, String text) {
        showToast(context, text);
        ProgressDialogHelper.showProgress(context);
    }

    /**
     * Same dialog as showAlertDialog, except that confirm only closes it and runs no callback.
     */
    public static void showSimpleAlertDialog(Context context, String message) {
        final Dialog dialog = new Dialog(context);
        View view = View.inflate(context, R.layout.layout_custom_alert_dlg, null);
        ImageView ivIcon = view.findViewById(R.id.custom_dlg_icon);
        TextView tvTitle = view.findViewById(R.id.custom_dlg_title);
        TextView tvMessage = view.findViewById(R.id.custom_dlg_message);
        TextView tvPositive = view.findViewById(R.id.custom_dlg_positive);
        ivIcon.setImageResource(R.mipmap.ic_launcher);
        tvTitle.setText(context.getString(R.string.tips_title));
        tvMessage.setText(message);
        tvPositive.setText(context.getString(R.string.text_confirm));
        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {

                    }
                }
            }
        });
        // Blocks the back key here too, leaving the confirm button as the only way to close this
        // dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                return true;
            }
        });
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            Display d = window.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (d.getWidth() * 0.89);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
