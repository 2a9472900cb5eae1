package com.lannono.kiyicloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lannono.kiyicloud.util.Executor;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs MainActivity under Robolectric and hands it the bridge requests of a file, one JSON
 * object a line, as the page's JavaScript would. Left out of the test run; see the README.
 * -Drequests=FILE, and optional -Dimage=FILE (what the camera and the gallery give), -Dpicture=FILE.png
 * (the window after the last request), -Dserve=SECONDS (then keeps the image server up).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.PrintingWebView.class)
public class Launcher {
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            java.lang.System.out.println("JS " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    static Path image;
    static AlertDialog lastAlert;
    static int lastId;

    @Test
    public void start() throws Exception {
        String imageName = java.lang.System.getProperty("image");
        image = imageName == null ? null : Paths.get(imageName).toAbsolutePath();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(java.lang.System.getProperty("requests")))) {
            if (!line.trim().isEmpty()) {
                java.lang.System.out.println("REQUEST " + line);
                send(activity, line);
            }
        }
        String picture = java.lang.System.getProperty("picture");
        if (picture != null) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        long serveUntil = java.lang.System.currentTimeMillis() + 1000 * Long.parseLong(java.lang.System.getProperty("serve", "0"));
        while (java.lang.System.currentTimeMillis() < serveUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            printAlert();
            Thread.sleep(50);
        }
    }

    /**
     * Hands one request to the bridge MainActivity registered, as the page would, and runs the main
     * looper until its executeInJs answer comes (returned), or 20 s pass, or 1 s after an alert (null).
     */
    public static String send(MainActivity activity, String request) throws Exception {
        Executor bridge = (Executor) shadowOf(activity.mainWebView).getJavascriptInterface("executor");
        String answerOf = "\\\"callback_id\\\":\\\"" + new JSONObject(request).getString("callback_id") + "\\\"";
        bridge.execute(request);
        long end = java.lang.System.currentTimeMillis() + 20000;
        while (java.lang.System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            answerStarted(activity);
            boolean alerted = printAlert();
            String script = shadowOf(activity.mainWebView).getLastEvaluatedJavascript();
            if (script != null && script.contains(answerOf)) return script;
            if (alerted) end = Math.min(end, java.lang.System.currentTimeMillis() + 1000);
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * For the tests: sends function with params and gives the page's answer, or null when none came.
     */
    public static JSONObject call(MainActivity activity, String function, Object params) throws Exception {
        JSONObject request = new JSONObject().put("function_name", function).put("callback_id", "t" + ++lastId).put("params", params);
        String script = send(activity, request.toString());
        return script == null ? null : new JSONObject((String) new JSONTokener(script.substring("executeInJs(".length())).nextValue());
    }

    static boolean printAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert == null || alert == lastAlert) return false;
        lastAlert = alert;
        java.lang.System.out.println("ALERT " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        return true;
    }

    /**
     * Prints the activities started and plays the outside apps for those started for a result: the
     * camera and the gallery give the image (or cancel without one); the crop activity runs here.
     */
    static void answerStarted(Activity from) throws Exception {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(from).getNextStartedActivityForResult()) != null) {
            Intent intent = request.intent;
            java.lang.System.out.println("STARTED " + intent + " request code " + request.requestCode);
            String action = String.valueOf(intent.getAction());
            int code = Activity.RESULT_CANCELED;
            Intent data = null;
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(CropImageActivity.class.getName())) {
                CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
                answerStarted(crop);
                code = shadowOf(crop).getResultCode();
                data = shadowOf(crop).getResultIntent();
            } else if (image != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream out = from.getContentResolver().openOutputStream(output)) {
                    Files.copy(image, out);
                }
                code = Activity.RESULT_OK;
            } else if (action.equals(Intent.ACTION_GET_CONTENT) || action.equals(Intent.ACTION_CHOOSER)) {
                if (image != null) {
                    code = Activity.RESULT_OK;
                    data = new Intent().setData(Uri.fromFile(image.toFile()));
                }
            } else if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
                continue;
            }
            java.lang.System.out.println("ANSWERED " + intent + " with " + code + " " + data);
            shadowOf(from).receiveResult(intent, code, data);
        }
    }
}
