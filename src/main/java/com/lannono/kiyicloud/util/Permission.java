/*
 * Asks for permission to write to external storage only while it is not yet granted; the request
 * code is a private constant, and this class handles no result of the request.
 */
package com.lannono.kiyicloud.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permission {
    private static final int REQ_WRITE = 0x3ee3;
    Activity activity;

    public Permission(Activity activity) {
        this.activity = activity;
    }

    public void askForPermissionIfNecessary() {
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, write) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{write}, REQ_WRITE);
        }
    }
}
