/*
 * Keeps the running Application in the static shared field from onCreate on and connects Logger to
 * Android's log.
 */
package com.lannono.kiyicloud;

import android.app.Application;
import android.os.Environment;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.io.File;

public class App extends Application {
    public static App shared;

    @Override
    public void onCreate() {
        super.onCreate();
        shared = this;
        Logger.addLogAdapter(new AndroidLogAdapter());
    }

    /**
     * Returns the sybj folder under external storage, first creating it and any missing parent
     * folders when it does not exist yet.
     */
    public File getExternalSybjDirFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "sybj");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
