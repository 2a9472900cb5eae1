/*
 * Drives MainActivity's JavaScript bridge under Robolectric through Launcher.call, which sends a
 * request as the page would and parses the executeInJs answer. Each test then checks the views,
 * files, intents and dialogs the command leaves behind. A fresh activity is built before each test
 * and destroyed after it, which runs onDestroy and stops its server. Outside apps are played by
 * adding resolve entries to the shadow package manager, and alerts are read from the latest
 * ShadowAlertDialog.
 */
package com.lannono.kiyicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lannono.kiyicloud.util.AlarmReceiver;
import com.lannono.kiyicloud.util.Executor;
import com.lannono.kiyicloud.util.PreviewWebViewUtil;
import com.lannono.kiyicloud.util.mytoolbar.MyButton;
import com.lannono.kiyicloud.util.mytoolbar.OriginCallH5;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        // setup runs create, start and resume, so onCreate has started the server before each
        // test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Returns the parsed answer, holding data or error, or null when no answer came within
     * Launcher's wait.
     */
    JSONObject call(String function, Object params) throws Exception {
        return Launcher.call(activity, function, params);
    }

    String lastAlertMessage() {
        // Reads the newest dialog shown anywhere in the test, so if the command under test showed
        // none, an older alert is returned.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Registers an activity of another package for this exact intent, so the app's checks for a
     * handler find one and the start is recorded.
     */
    void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.other";
        info.activityInfo.name = "com.other.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void startShowsTheAppAndServesImages() throws Exception {
        // The action bar is either absent or hidden.
        assertFalse(activity.getSupportActionBar() != null && activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.mainWebView.getVisibility());
        assertEquals(View.GONE, activity.innerWebView.getVisibility());
        assertTrue(shadowOf(activity.mainWebView).getJavascriptInterface("executor") instanceof Executor);
        assertEquals(activity.getString(R.string.front_end_url), shadowOf(activity.mainWebView).getLastLoadedUrl());
        // The toolbar's first child is the row of six buttons.
        assertEquals(6, ((ViewGroup) activity.my_toolbar.getChildAt(0)).getChildCount());
        new Socket("127.0.0.1", 8089).close();
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", 8089));
        // AlarmReceiver must be declared as a receiver in the manifest.
        assertNotNull(activity.getPackageManager().getReceiverInfo(new ComponentName(activity, AlarmReceiver.class), 0));
    }

    @Test
    public void filesAreListedCreatedAndDeletedInsideSybj() throws Exception {
        // getPath answers the absolute path of sybj in data, and for any other key an error that
        // names the key.
        String sybj = call("getPath", "sybj").getString("data");
        assertEquals(App.shared.getExternalSybjDirFile().getAbsolutePath(), sybj);
        assertTrue(call("getPath", "other").getString("error").contains("other"));

        // createDemoImage fills the folder, which then lists five entries, each with a name, a
        // path and a size.
        assertFalse(call("createDemoImage", null).has("error"));
        JSONArray files = call("listSybjDir", null).getJSONArray("data");
        assertEquals(5, files.length());
        JSONObject first = files.getJSONObject(0);
        assertTrue(first.getLong("size") > 0);
        assertTrue(new File(first.getString("path")).isFile());

        assertFalse(call("deleteSybjFile", first.getString("name")).has("error"));
        assertFalse(new File(first.getString("path")).exists());
        // A file beside sybj, named with ../, cannot be deleted through deleteSybjFile: the answer
        // is an error and the file stays.
        File outside = new File(sybj, "../x");
        assertTrue(outside.createNewFile());
        assertTrue(call("deleteSybjFile", "../x").has("error"));
        assertTrue(outside.exists());
        assertTrue(call("deleteFile", new File(sybj, "missing").getPath()).has("error"));
    }

    @Test
    public void openSybjFolderOpensOrAlerts() throws Exception {
        // With no folder viewer installed, the command alerts with a message naming sybj.
        call("openSybjFolder", null);
        assertTrue(lastAlertMessage().contains("sybj"));

        // The viewer intent is ACTION_VIEW on the folder path with type resource/folder; once an
        // app handles it, the command starts it.
        Intent folder = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(App.shared.getExternalSybjDirFile().getAbsolutePath()), "resource/folder");
        installAppFor(folder);
        call("openSybjFolder", null);
        assertEquals("resource/folder", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void settingsKeepAValue() throws Exception {
        // An unset key gives an answer without a data field, as Preference returns null for it.
        assertFalse(call("getDefault", "token").has("data"));
        call("setDefault", new JSONObject().put("key", "token").put("value", "abc"));
        assertEquals("abc", call("getDefault", "token").getString("data"));
    }

    @Test
    public void systemJobs() throws Exception {
        assertEquals("android", call("getSystemInfo", null).getJSONObject("data").getString("platform"));
        // openExternal answers an error while nothing can view the url, and starts the viewer once
        // one is registered.
        assertTrue(call("openExternal", "http://example.com/").has("error"));
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")));
        assertFalse(call("openExternal", "http://example.com/").has("error"));
        assertEquals("http://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());

        // preview starts PreviewActivity with the url in its link extra; building that activity
        // from the same intent loads the page.
        call("preview", "http://example.com/page");
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("http://example.com/page", preview.getStringExtra("link"));
        PreviewActivity shown = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        WebView page = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://example.com/page", shadowOf(page).getLastLoadedUrl());

        assertNotNull(call("disableZoom", null));
        assertNotNull(call("log", "hello"));
    }

    @Test
    public void unknownCommandsAreReported() throws Exception {
        // An unknown name gives an error answer and also shows it as an alert, with its own prefix
        // for the innerWebView. and froala. groups; the reported name has the group stripped.
        assertEquals("未知命令:nope", call("nope", null).getString("error"));
        assertEquals("未知命令:nope", lastAlertMessage());
        assertEquals("未知innerWebView命令:nope", call("innerWebView.nope", null).getString("error"));
        assertEquals("未知innerWebView命令:nope", lastAlertMessage());
        assertEquals("未知froala命令:nope", call("froala.nope", null).getString("error"));
        assertEquals("未知froala命令:nope", lastAlertMessage());
    }

    @Test
    public void writePermissionIsAskedOnlyWhenMissing() throws Exception {
        // Robolectric records a permission request as a started activity whose action ends in
        // REQUEST_PERMISSIONS; once the permission is granted, no request is made.
        call("askWritePermissionIfNecessary", null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call("askWritePermissionIfNecessary", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openQQQunAlertsWithoutQQ() throws Exception {
        // Without QQ installed, the join intent resolves to nothing, so an alert is shown and no
        // activity starts.
        call("openQQQun", null);
        assertTrue(lastAlertMessage().contains("QQ"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void innerWebViewCommands() throws Exception {
        // Loading a url records it in PreviewWebViewUtil.currentURL; loading html instead sets it
        // back to null.
        call("innerWebView.load", new JSONObject().put("url", "http://example.com/inner"));
        assertEquals("http://example.com/inner", shadowOf(activity.innerWebView).getLastLoadedUrl());
        assertEquals("http://example.com/inner", PreviewWebViewUtil.currentURL);
        call("innerWebView.load", new JSONObject().put("html", "<p>hi</p>"));
        assertEquals("<p>hi</p>", shadowOf(activity.innerWebView).getLastLoadData().data);
        assertNull(PreviewWebViewUtil.currentURL);

        // change_position sets the inner view's top margin and height to the given pixels, and
        // answers an error when both are missing.
        call("innerWebView.change_position", new JSONObject().put("top", 100).put("height", 200));
        assertEquals(100, ((ViewGroup.MarginLayoutParams) activity.innerWebView.getLayoutParams()).topMargin);
        assertEquals(200, activity.innerWebView.getLayoutParams().height);
        assertTrue(call("innerWebView.change_position", new JSONObject()).has("error"));

        call("innerWebView.show", null);
        assertTrue(call("innerWebView.is_showing", null).getBoolean("data"));
        call("innerWebView.hide", null);
        assertFalse(call("innerWebView.is_showing", null).getBoolean("data"));
        call("innerWebView.clear", null);
        assertEquals("<HTML></HTML>", shadowOf(activity.innerWebView).getLastLoadData().data);

        // Both web views share a parent; the view at index 1 is the inner one after toFront and
        // the main one after toBack.
        ViewGroup frame = (ViewGroup) activity.innerWebView.getParent();
        call("innerWebView.toFront", null);
        assertSame(activity.innerWebView, frame.getChildAt(1));
        call("innerWebView.toBack", null);
        assertSame(activity.mainWebView, frame.getChildAt(1));
    }

    @Test
    public void setStatusBarColorSetsTheWindowColour() throws Exception {
        // Each channel is a 0 to 255 integer passed to Color.rgb, so the status bar becomes 200,
        // 30, 30.
        call("setStatusBarColor", new JSONObject().put("r", 200).put("g", 30).put("b", 30));
        assertEquals(Color.rgb(200, 30, 30), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void froalaCommandsDriveTheToolbar() throws Exception {
        // The hide commands use GONE, so the bars also give up their space in the layout.
        call("froala.hideToolBar", null);
        assertEquals(View.GONE, activity.my_toolbar.getVisibility());
        call("froala.showToolBar", null);
        assertEquals(View.VISIBLE, activity.my_toolbar.getVisibility());
        call("froala.showNavigationBar", null);
        assertEquals(View.VISIBLE, activity.editor_navigation_bar.getVisibility());
        call("froala.hideNavigationBar", null);
        assertEquals(View.GONE, activity.editor_navigation_bar.getVisibility());

        // Only bold is sent; bold turns active and shows its active icon, while italic stays
        // inactive with its normal icon.
        call("froala.stateChanged", new JSONObject().put("bold", true));
        LinearLayout row = (LinearLayout) activity.my_toolbar.getChildAt(0);
        MyButton bold = (MyButton) row.getChildAt(0);
        MyButton italic = (MyButton) row.getChildAt(1);
        assertTrue(bold.active);
        assertSame(bold.iconActive, bold.getDrawable());
        assertNotNull(bold.iconActive);
        assertFalse(italic.active);
        assertSame(italic.icon, italic.getDrawable());
    }

    /**
     * Sends a down and an up at the view's centre, then drains the main looper so that posted
     * click handlers and scripts run.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The JSON the last originCallH5 script hands the page, read as the page's JavaScript reads its argument.
     */
    JSONObject pageCall() throws Exception {
        // The script must be originCallH5 with one quoted JSON string; JSONTokener reads the
        // quoted literal back into text, which is then parsed as the object.
        String script = shadowOf(activity.mainWebView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("originCallH5(\"") && script.endsWith("\");"));
        return new JSONObject((String) new JSONTokener(script.substring("originCallH5(".length())).nextValue());
    }

    @Test
    public void toolbarTapsCallThePage() throws Exception {
        LinearLayout row = (LinearLayout) activity.my_toolbar.getChildAt(0);
        LinearLayout group = (LinearLayout) activity.my_toolbar.getChildAt(1);
        ((MyButton) row.getChildAt(0)).setActiveState(true);
        // The tap's message carries the button's active state, which was set just before to true.
        tap(row.getChildAt(0));
        JSONObject sent = pageCall();
        assertEquals("froala.operation", sent.getString("function_name"));
        assertEquals("bold", sent.getString("cmd"));
        assertTrue(sent.getBoolean("active"));
        // Quotes, a backslash, backticks and ${...} must reach the page unchanged, so the string
        // literal built into the script has to escape each of them.
        OriginCallH5.executeCmd(activity.mainWebView, "froala.operation", Collections.singletonMap("cmd", "a \"b\" \\ `c` ${d}"));
        assertEquals("a \"b\" \\ `c` ${d}", pageCall().getString("cmd"));

        // The row's fourth button switches to the list group and hides the row; the group's first
        // button switches back, and its second one carries formatUL.
        tap(row.getChildAt(3));
        assertEquals(View.GONE, row.getVisibility());
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals("formatUL", ((MyButton) group.getChildAt(1)).cmdString);
        tap(group.getChildAt(0));
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(View.GONE, group.getVisibility());
    }
}
