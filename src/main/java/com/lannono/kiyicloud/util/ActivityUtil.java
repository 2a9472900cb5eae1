/*
 * Sets window features on an activity and hides its support action bar when one exists.
 */
package com.lannono.kiyicloud.util;

import android.support.v7.app.AppCompatActivity;
import android.view.Window;

public class ActivityUtil {

    public static void hideBar(AppCompatActivity activity) {
        // Must run before the activity sets its content view, because requesting features
        // afterwards throws.
        activity.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        activity.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        if(activity.getSupportActionBar()!=null) {
            activity.getSupportActionBar().hide();
        }
    }

}
