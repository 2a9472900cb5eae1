/*
 * Shows a dialog with a title, a message and an OK button that only closes it.
 */
package com.lannono.kiyicloud.util;

import android.app.Activity;
import android.app.AlertDialog;

public class MyAlert {
    public static void errorOk(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
