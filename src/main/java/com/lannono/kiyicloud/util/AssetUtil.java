/*
 * Reads files packaged in the app's assets, either as a whole UTF-8 string or decoded into a
 * Drawable. Both methods log IO failures and return null rather than throwing.
 */
package com.lannono.kiyicloud.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtil {

    public static String loadJSONFromAsset(Activity act,String filename) {
        String json = null;
        try {
            InputStream is = act.getAssets().open(filename);
            // The buffer size comes from available(), and a single read call fills it.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public static Drawable getDrawableFromAssets(Context context,String filename){
        InputStream inputStream = null;
        Drawable drawable = null;
        try {
            inputStream = context.getAssets().open(filename);

            drawable = Drawable.createFromStream(inputStream, null);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            // open can throw before the stream is assigned, so close only runs when a stream was
            // opened; a close error is logged and a decoded drawable is still returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return drawable;
    }

}
