package com.lannono.kiyicloud.util;

import android.app.Activity;

import io.sentry.Sentry;

public class SentryHandler {
    /**
     * Shows the messages while Sentry is not set up; MainActivity sets it.
     */
    public static Activity activity;
    static volatile boolean isSetUp = false;

    public static void setUpSentry(String dsn) {
        Sentry.init(options -> options.setDsn(dsn));
        isSetUp = true;
    }

    /**
     * Callable from any thread.
     */
    public static void sendMsgOrJustAlert(String msg) {
        if (isSetUp) {
            Sentry.captureMessage(msg);
        } else {
            MyThread.doInUIThread(() -> MyAlert.errorOk(activity, "错误", msg));
        }
    }
}
