/*
 * Runs a task later on the main looper through a new Handler, or at once on a new thread.
 */
package com.lannono.kiyicloud.util;

import android.os.Handler;
import android.os.Looper;

public class MyThread {
    public static void doInUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void doInBg(Runnable runnable) {
        new Thread(runnable).start();
    }
}
