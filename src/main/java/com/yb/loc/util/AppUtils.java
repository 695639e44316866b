/*
 * Holds stateless static helpers for the app's Android plumbing: checking the location, storage
 * and phone-state permissions, drawing random numbers, opening notification settings, starting
 * MiniService, copying text and reading the debuggable flag. Each one works only through the
 * Context it is given.
 */
package com.yb.loc.util;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.yb.loc.service.MiniService;

import java.util.Random;

public class AppUtils {
    /**
     * Whether the three runtime permissions MainActivity asks for are all granted.
     */
    public static boolean checkPermission(Context context) {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        // Stops at the first permission not granted, so a denial of location alone already gives
        // false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A random int from min to max, both ends included.
     */
    public static int randomInt(int min, int max) {
        // nextInt(n) gives 0 to n-1, so for min 1 and max 4 it draws from 0..3 and returns 1..4; a
        // max below min makes n zero or less, and nextInt throws IllegalArgumentException.
        return min + new Random().nextInt(max - min + 1);
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the system page of this app's notifications.
     */
    public static void openNotificationSettings(Context context) {
        Intent intent = new Intent();
        // From Android O the app's own notification page exists and takes the package as an extra;
        // earlier versions fall back to the app details page, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        context.startActivity(intent);
    }

    public static void startBackgroundService(Context context) {
        context.startService(new Intent(context, MiniService.class));
    }

    /**
     * Puts the text on the clipboard, then shows the toast.
     */
    public static void copyToClipboard(Context context, String text, String toast) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text also serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        DialogUtils.showToast(context, toast);
    }

    public static boolean isDebugMode(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the application flags, so the result follows how the
        // installed build was marked.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
