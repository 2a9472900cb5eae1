/*
 * Bridges a web page and native Android features: the page calls execute with a JSON string
 * holding function_name, callback_id and params. The request is recorded as pending, then
 * dispatched on the UI thread by executeCore to a handler for files, preferences, pictures,
 * toolbars or the inner WebView. Handlers report back through sendResponse, which posts to the
 * main looper. sendResponseCore then removes the pending id, logs the answer and calls executeInJs
 * in the page with the callback_id, data and any error. The three static maps are shared by every
 * Executor instance, and each callback id can be answered only once.
 */
package com.lannono.kiyicloud.util;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.githang.statusbar.StatusBarCompat;
import com.lannono.kiyicloud.MainActivity;
import com.lannono.kiyicloud.util.mytoolbar.ToolbarActiveStateHandler;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Executor {
    MainActivity activity;
    /**
     * Every request ever received, keyed by callback id; this class never removes from it, so
     * sendResponseCore can describe a request whose id is no longer pending.
     */
    static Map<String, JSONObject> historyCallbackIdMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * The last response sent for each callback id (data, errorMsg, timestamp), used to explain a
     * second answer to an id that was already consumed.
     */
    static Map<String, JSONObject> historyConsumeLogMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Callback ids that have been received but not yet answered; synchronized because execute runs
     * on the bridge thread while sendResponseCore runs on the main thread.
     */
    static Map<String, JSONObject> callbackIdMap = Collections.synchronizedMap(new HashMap<>());
    WebView webView;

    public Executor(WebView webView, MainActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @JavascriptInterface
    public void execute(String s) throws Exception {
        // function_name and callback_id are required, so a message missing either throws here
        // before anything is recorded or dispatched.
        JSONObject jsonObject = new JSONObject(s);
        final String function_name = jsonObject.getString("function_name");
        final String callback_id = jsonObject.getString("callback_id");
        // params is read two ways: optString gives its text (an empty string when absent, or the
        // JSON text when it is an object), while optJSONObject is null unless params is a JSON
        // object, so handlers taking request need object params.
        final String params = jsonObject.optString("params");
        final JSONObject paramsObject = jsonObject.optJSONObject("params");
        // Registered before dispatch so sendResponseCore finds the id; a repeated callback_id
        // overwrites the earlier pending request.
        callbackIdMap.put(callback_id, jsonObject);
        historyCallbackIdMap.put(callback_id, jsonObject);
        Log.v("function_name", java.lang.System.currentTimeMillis() + " " + function_name);
        // JavascriptInterface calls arrive on a thread other than the main one, and the handlers
        // touch views, so dispatch is handed to MyThread.doInUIThread and this method returns
        // without waiting.
        MyThread.doInUIThread(() -> executeCore(function_name, callback_id, params, paramsObject));
    }

    private void executeCore(String function_name, String callback_id, String params, JSONObject request) {
        // Exact names are matched first; each case returns after sending its response, so only
        // unmatched names reach the namespace checks below the switch.
        switch (function_name) {
            case "uploadFile": handleUploadFile(callback_id, request); return;
            case "listSybjDir": handleListSybjDir(callback_id); return;
            case "deleteFile": handleDeleteFile(callback_id, params); return;
            case "deleteSybjFile": handleDeleteSybjFile(callback_id, params); return;
            case "getPath": handleGetPath(callback_id, params); return;
            case "preview": activity.system.preview(params); sendResponse(callback_id, null, null); return;
            case "getSystemInfo": sendResponse(callback_id, com.lannono.kiyicloud.util.System.getSystemInfo(), null); return;
            case "getDefault": sendResponse(callback_id, Preference.getStringDefault(params), null); return;
            case "setDefault": handleSetDefault(callback_id, request); return;
            case "setupSentry": SentryHandler.setUpSentry(params); sendResponse(callback_id, null, null); return;
            case "takePicture": handleTakePicture(callback_id, request); return;
            case "openExternal": handleOpenExternal(callback_id, params); return;
            // Acknowledged with an empty success response and no other work, as is "log" further
            // down.
            case "disableZoom": sendResponse(callback_id, null, null);  return;
            case "createDemoImage": Fs.createDemoImage();
                sendResponse(callback_id, null, null); return;
            case "askWritePermissionIfNecessary":
                activity.permission.askForPermissionIfNecessary(); sendResponse(callback_id, null, null); return;
            case "openSybjFolder": openSybjFolder(); sendResponse(callback_id, null, null); return;
            case "takeCover": activity.cover.takeCover(new Cover.Callback(){
                @Override
                public void error(String errorMsg) {
                    sendResponse(callback_id, null, errorMsg);
                }
                @Override
                public void done(String cropPath) {
                    sendResponse(callback_id, cropPath, null);
                }
            }); return;
            case "takeAvatar": activity.cover.takeAvatar(new Cover.Callback(){
                @Override
                public void error(String errorMsg) {
                    sendResponse(callback_id, null, errorMsg);
                }
                @Override
                public void done(String cropPath) {
                    sendResponse(callback_id, cropPath, null);
                }
            }); return;
            case "openQQQun": QQQun.joinQQGroup(activity); sendResponse(callback_id, null, null); return;
            case "log": sendResponse(callback_id, null, null); return;
            // A missing or non-integer r, g or b is swallowed, so this command always answers
            // success even when the color was not applied.
            case "setStatusBarColor":
                try {
                    int r = request.getInt("r");
                    int g = request.getInt("g");
                    int b = request.getInt("b");
                    StatusBarCompat.setStatusBarColor(activity,  Color.rgb(r, g, b), true);
                    Logger.v("rgb:" + r +","+g +","+ b);
                } catch (Exception e) {
                }
                sendResponse(callback_id, null, null);
                return;
        }
        //以下是命名空间的方法
        if (function_name.startsWith("innerWebView")) {
            // Strips the "innerWebView." prefix, so "innerWebView.load" becomes the action "load";
            // a name with the prefix but no dot leaves the whole name and ends as an unknown
            // action.
            handleInnerWebView(function_name.replace("innerWebView.", ""), callback_id, request); return;
        }
        if (function_name.startsWith("froala")) {
            handleFroala(function_name.replace("froala.", ""), callback_id, request); return;
        }
        // Unrecognised names are both reported and answered with an error, so the page's callback
        // is not left pending.
        SentryHandler.sendMsgOrJustAlert("未知命令:" + function_name);
        sendResponse(callback_id, null, "未知命令:" + function_name);
    }

    /**
     * Opens the sybj folder in an external app; the path is parsed as a Uri with a folder MIME
     * type, and if no activity resolves the intent an error dialog is shown instead of throwing,
     * so the caller still answers success.
     */
    private void openSybjFolder() {
        String path = Fs.getPath("sybj");
        Uri selectedUri = Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedUri, "resource/folder");
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null)
        {
            activity.startActivity(intent);
        }
        else
        {
            MyAlert.errorOk(activity, "文件夹打开失败", "无法打开:" + path);
        }
    }

    /**
     * Shows or hides the editor toolbar and navigation bar, or forwards the whole request to
     * ToolbarActiveStateHandler for "stateChanged"; every branch answers with no data.
     */
    private void handleFroala(String action, String callback_id, JSONObject request) {
        LinearLayout my_toolbar = activity.my_toolbar;
        switch (action) {
            case "hideToolBar":
                my_toolbar.setVisibility(View.GONE); sendResponse(callback_id, null, null);return;
            case "showToolBar":
                my_toolbar.setVisibility(View.VISIBLE); sendResponse(callback_id, null, null); return;
            case "stateChanged": {
                ToolbarActiveStateHandler.executeInUIThread(my_toolbar, request); sendResponse(callback_id, null, null);return;
            }
            case "showNavigationBar": activity.editor_navigation_bar.setVisibility(View.VISIBLE); sendResponse(callback_id, null, null); return;
            case "hideNavigationBar": activity.editor_navigation_bar.setVisibility(View.GONE); sendResponse(callback_id, null, null); return;
        }
        SentryHandler.sendMsgOrJustAlert("未知froala命令:" + action);
        sendResponse(callback_id, null, "未知froala命令:" + action);
    }

    /**
     * Controls the secondary WebView; toFront and toBack reorder views by bringing either the
     * inner or the main WebView to the front, and is_showing answers a boolean.
     */
    private void handleInnerWebView(String action, String callback_id, JSONObject request) {
        WebView w = activity.innerWebView; //为了方便阅读
        switch (action) {
            case "change_position": handleChangeWebViewPosition(callback_id, request, w);  return;
            case "load": handleWebViewLoadUrl(callback_id, request, w); return;
            case "show": w.setVisibility(View.VISIBLE); sendResponse(callback_id, null, null); return;
            case "hide": w.setVisibility(View.GONE); sendResponse(callback_id, null, null); return;
            case "clear":
                // Resetting currentURL together with loading empty HTML keeps PreviewWebViewUtil's
                // record in step with the blank page.
                PreviewWebViewUtil.currentURL = null;
                w.loadData("<HTML></HTML>", "text/html", "utf-8");
                sendResponse(callback_id, null, null);
                return;
            case "toFront": w.bringToFront(); sendResponse(callback_id, null, null); return;
            case "toBack": activity.mainWebView.bringToFront(); sendResponse(callback_id, null, null); return;
            case "is_showing": sendResponse(callback_id, activity.innerWebView.getVisibility() == View.VISIBLE, null); return;
        }
        SentryHandler.sendMsgOrJustAlert("未知innerWebView命令:" + action);
        sendResponse(callback_id, null, "未知innerWebView命令:" + action);
    }

    /**
     * is_camera and save_path are required, while the ratio and size limits default to -1 when
     * absent; any missing required field answers with the error and the picker is never started.
     */
    public void handleTakePicture(String callback_id, JSONObject request) {
        int ratio_x = -1;
        int ratio_y = -1;
        int max_height = -1;
        int max_width = -1;
        boolean is_camera = false;
        String save_path = null;
        String errorMsg = null;
        try {
            is_camera = request.getBoolean("is_camera");
            //图片的长/宽比
            ratio_x = request.optInt("ratio_x", -1);
            ratio_y = request.optInt("ratio_y",-1);
            //图片的高/宽
            max_height = request.optInt("max_height", -1);
            max_width = request.optInt("max_width", -1);
            save_path = request.getString("save_path");
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }
        if (errorMsg != null) {
            sendResponse(callback_id, null, errorMsg);
            return;
        }
        // The picker's callback value is passed on as the error field of the response, with no
        // data.
        activity.photoPicker.takePicture(is_camera, ratio_x, ratio_y, max_height, max_width, save_path, (String errorMessage) -> {
            sendResponse(callback_id, null, errorMessage);
        });
    }

    /**
     * "top" and "height" are read as doubles and truncated, e.g. 120.7 becomes a 120 pixel top
     * margin; a missing field answers with the parse error and leaves the view unchanged.
     */
    public void handleChangeWebViewPosition(String callback_id, JSONObject request, View webView) {
        String errorMsg = null;
        try {
            int margin = (int) request.getDouble("top");
            int size = (int) request.getDouble("height");
            InnerWebViewHandler.setMargins(webView, 0, margin, 0 ,0);
            // Assigns the height straight into the existing layout params; nothing here requests a
            // new layout pass.
            webView.getLayoutParams().height = size;
            Log.v("function_name", "innerWebView.change_position:"  + size);
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }
        sendResponse(callback_id, null, errorMsg);
    }

    /**
     * Non-empty "html" wins over "url"; with no html the url is loaded, even when it is absent and
     * therefore an empty string.
     */
    public void handleWebViewLoadUrl(String callback_id, JSONObject request, WebView webView) {
        String errorMsg = null;
        try {
            String html = request.optString("html", "");
            String url = request.optString("url", "");
            if (html.isEmpty()) {
                // currentURL tracks only URL loads; inline HTML clears it, as "clear" does.
                PreviewWebViewUtil.currentURL = url;
                webView.loadUrl(url);
            } else {
                PreviewWebViewUtil.currentURL = null;
                webView.loadData(request.getString("html"), "text/html", "utf-8");
            }
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }
        sendResponse(callback_id, null, errorMsg);
    }

    public void handleListSybjDir(String callback_id) {
        JSONArray jsonArray = null;
        String errorMsg = null;
        try {
            jsonArray = Fs.listSybjDir();
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }
        sendResponse(callback_id, jsonArray, errorMsg);
    }

    /**
     * The upload runs on a background thread because upload_sync blocks until it finishes;
     * sendResponse posts to the main looper itself, so it can be called from there.
     */
    public void handleUploadFile(String callback_id, JSONObject request) {
        MyThread.doInBg(()-> {
            String errorMsg = null;
            try {
                // All eight fields are required; a missing one throws before any upload starts and
                // is both reported to Sentry and returned to the page.
                Uploader.upload_sync(request.getString("region"),
                        request.getString("access_key_id"),
                        request.getString("access_key_secret"),
                        request.getString("security_token"),
                        request.getString("bucket"),
                        request.getString("key"),
                        request.getString("file_path"),
                        request.getBoolean("is_public")
                );
            } catch (Exception e) {
                errorMsg = e.getMessage();
                SentryHandler.sendMsgOrJustAlert("handleUploadFile:" + e.getMessage());
            }
            sendResponse(callback_id, null, errorMsg);
        });
    }

    public void handleDeleteFile(String callback_id, String params) {
        String errorMsg = null;
        try {
            Fs.deleteFile(params);
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }
        sendResponse(callback_id, null, errorMsg);
    }

    /**
     * Deletes a file named relative to the sybj folder; canonical paths resolve ".." and links,
     * and the prefix test with a trailing separator rejects the folder itself, names like
     * "../x.jpg", and sibling folders such as "sybj2".
     */
    public void handleDeleteSybjFile(String callback_id, String params) {
        String errorMsg = null;
        try {
            File parentDir = new File(Fs.getPath("sybj"));
            File file = new File(parentDir, params);
            String basePath = parentDir.getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            if (!targetPath.startsWith(basePath + File.separator)) {
                throw new RuntimeException("文件不在sybj文件夹内:" + params);
            }
            Fs.deleteFile(file.getAbsolutePath());
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }
        sendResponse(callback_id, null, errorMsg);
    }

    public void handleSetDefault(String callback_id, JSONObject request)  {
        String errorMsg = null;
        try {
            Preference.setStringDefault(request.getString("key"), request.getString("value"));
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }
        sendResponse(callback_id, null, errorMsg);
    }

    public void handleGetPath(String callback_id, String params)  {
        String errorMsg = null;
        String path = null;
        try {
            path = Fs.getPath(params);
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }
        sendResponse(callback_id, path, errorMsg);
    }

    public void handleOpenExternal(String callback_id, String params)  {
        String errorMsg = null;
        try {
            com.lannono.kiyicloud.util.System.openExternal(activity, params);
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }
        sendResponse(callback_id, null, errorMsg);
    }

    /**
     * evaluateJavascript has to run on the UI thread, so the answer is always posted to the main
     * looper; an exception from sendResponseCore, such as an id answered twice, is printed and
     * reported instead of escaping the Runnable.
     */
    private void sendResponse(final String callback_id, final Object data, final String errorMsg) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                try {
                    sendResponseCore(callback_id, data, errorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    SentryHandler.sendMsgOrJustAlert(e.getMessage());
                }
            }
        });
    }

    private void sendResponseCore(String callback_id, Object data, String errorMsg) throws Exception {
        // An id absent from callbackIdMap was either already answered or never registered; the
        // thrown message joins the original request with the earlier answer when one was logged.
        if (!callbackIdMap.containsKey(callback_id)) {
            Logger.e(historyCallbackIdMap.get(callback_id).toString());
           String msg = new Date().getTime() + " do not have callback:" + historyCallbackIdMap.get(callback_id).toString();
           if (historyConsumeLogMap.containsKey(callback_id)) {
               msg += "\n history consume:" + historyConsumeLogMap.get(callback_id).toString();
           } else {
               msg += "\n history consume not log it!";
           }
            throw new RuntimeException(msg);
        }
        // Removing the id here is what makes a second response to the same callback throw above.
        callbackIdMap.remove(callback_id);
        //do log
        try {
            // Failures while building the log entry are ignored so the page still gets its
            // response.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", data);
            jsonObject.put("errorMsg", errorMsg);
            jsonObject.put("timestamp", new Date().getTime());
            historyConsumeLogMap.put(callback_id, jsonObject);
        } catch (Exception e) {}
        //do log
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("callback_id", callback_id);
        // org.json drops the key when the value is null, so an empty result reaches the page with
        // no data field, and "error" is added only on failure.
        jsonObject.put("data", data);
        if (errorMsg != null) {
            jsonObject.put("error", errorMsg);
        }
        // pass the JSON as a quoted JS string literal so its content cannot break out of the call
        final String jsString = "executeInJs(" + JSONObject.quote(jsonObject.toString()) + ");";
        webView.evaluateJavascript(jsString, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                handleEvalJSResult(s, jsString);
            }
        });
    }

    /**
     * evaluateJavascript yields the string "null" when the script returns nothing, which counts as
     * normal; any other value is reported together with the script text.
     */
    private void handleEvalJSResult(String s, String jsString) {
        if (
            s == null ||
            s.equals("null")
        ) {
            return;
        }
        SentryHandler.sendMsgOrJustAlert("handleEvalJSResult:" + s + " jsString:" + jsString);
    }
}
