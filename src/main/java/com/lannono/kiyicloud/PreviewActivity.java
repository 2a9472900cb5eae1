/*
 * Shows the url passed in the intent's link extra in a WebView that is built in code and serves as
 * the whole content.
 */
package com.lannono.kiyicloud;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PreviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("link"));
    }
}
