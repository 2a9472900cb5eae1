/*
 * A broadcast receiver whose onReceive ignores every delivered intent, so a received broadcast has
 * no effect.
 */
package com.lannono.kiyicloud.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
