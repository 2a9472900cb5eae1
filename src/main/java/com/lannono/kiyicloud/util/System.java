/*
 * Bundles small device helpers: opening a URL in another app, reporting fixed app version details
 * plus the platform SDK level as JSON, and launching the preview screen for a link from the
 * Activity given at construction.
 */
package com.lannono.kiyicloud.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lannono.kiyicloud.PreviewActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class System {
    Activity activity;

    public System(Activity activity) {
        this.activity = activity;
    }

    public static void openExternal(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Checked first, so a URL that no installed app can handle raises this RuntimeException
        // instead of the ActivityNotFoundException that startActivity would throw.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            throw new RuntimeException("未能检测到可接收该链接的应用程序");
        }
    }

    public static JSONObject getSystemInfo() {
        Map<String, Object> systemInfo = new HashMap<>();
        systemInfo.put("platform", "android");
        systemInfo.put("version_code", 73);
        systemInfo.put("version_name", "1.0.73");
        systemInfo.put("system_version", Build.VERSION.SDK_INT);

        return new JSONObject(systemInfo);
    }

    public void preview(String link) {
        Intent intent = new Intent(activity, PreviewActivity.class);
        intent.putExtra("link", link);
        activity.startActivity(intent);
    }
}
