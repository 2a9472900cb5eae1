/*
 * Sends commands from native code into the page in a WebView by calling its global originCallH5
 * function with one JSON payload. Both entry points log errors instead of throwing them.
 */
package com.lannono.kiyicloud.util.mytoolbar;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.orhanobut.logger.Logger;

import java.util.Map;

import org.json.JSONObject;

public class OriginCallH5 {
    public static void executeCmd(WebView webView, String functionName, Map<String, Object> parameters) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("function_name", functionName);
            if (parameters != null) {
                for (String parameterName : parameters.keySet()) {
                    // Parameters are added after function_name, so a parameter of that name
                    // overrides it.
                    jsonObject.put(parameterName, parameters.get(parameterName));
                }
            }

            executeCmdCore(webView, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }

    public static void executeCmd(WebView webView, JSONObject jsonObject) {
        try {
            executeCmdCore(webView, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }

    private static void executeCmdCore(WebView webView, JSONObject jsonObject) throws Exception {
        if (jsonObject.isNull("function_name")) {
            throw new RuntimeException("必须含有function_name字段!");
        }

        // JSONObject.quote turns the serialized JSON into a JavaScript string literal, so the page
        // receives text to parse rather than an object. The script's return value is ignored.
        webView.evaluateJavascript("originCallH5(" + JSONObject.quote(jsonObject.toString()) + ");", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }
}
