/*
 * Hosts the app's single screen: a main WebView that loads the front-end url and calls back into
 * Java through an object named executor, an inner WebView, and a toolbar built over the main view.
 * onCreate finds the views and builds the helpers kept in public fields, where the bridge reaches
 * them, and then starts a local Server. onDestroy stops that server. Every activity result is
 * passed on to both the cover and photoPicker helpers.
 */
package com.lannono.kiyicloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lannono.kiyicloud.util.ActivityUtil;
import com.lannono.kiyicloud.util.Cover;
import com.lannono.kiyicloud.util.Executor;
import com.lannono.kiyicloud.util.Permission;
import com.lannono.kiyicloud.util.PhotoPicker;
import com.lannono.kiyicloud.util.SentryHandler;
import com.lannono.kiyicloud.util.Server;
import com.lannono.kiyicloud.util.mytoolbar.ToolbarUtil;
import com.orhanobut.logger.Logger;

public class MainActivity extends AppCompatActivity {
    public com.lannono.kiyicloud.util.System system;
    public Permission permission;
    public Cover cover;
    public PhotoPicker photoPicker;
    public LinearLayout my_toolbar;
    public View editor_navigation_bar;
    public WebView innerWebView;
    public WebView mainWebView;
    Server server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.hideBar(this);
        setContentView(R.layout.activity_main);
        mainWebView = findViewById(R.id.mainWebView);
        innerWebView = findViewById(R.id.innerWebView);
        my_toolbar = findViewById(R.id.my_toolbar);
        editor_navigation_bar = findViewById(R.id.editor_navigation_bar);

        // Set before the page is loaded, so that SentryHandler has an activity to show alerts on
        // from the first bridge call.
        SentryHandler.activity = this;
        system = new com.lannono.kiyicloud.util.System(this);
        permission = new Permission(this);
        cover = new Cover(this);
        photoPicker = new PhotoPicker(this);

        mainWebView.getSettings().setJavaScriptEnabled(true);
        // The page reaches this object as window.executor; the Executor is given both this WebView
        // and this activity, whose fields hold the helpers.
        mainWebView.addJavascriptInterface(new Executor(mainWebView, this), "executor");
        mainWebView.loadUrl(getString(R.string.front_end_url));
        new ToolbarUtil(mainWebView).createToolbarLayout(this, my_toolbar);

        server = new Server(this);
        // A server that fails to start is only logged, so the page still loads; onDestroy still
        // calls stop on the same object.
        try {
            server.start();
        } catch (Exception e) {
            Logger.e("Server: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        server.stop();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both helpers receive every result, whatever its request code.
        cover.onActivityResult(requestCode, resultCode, data);
        photoPicker.onActivityResult(requestCode, resultCode, data);
    }
}
