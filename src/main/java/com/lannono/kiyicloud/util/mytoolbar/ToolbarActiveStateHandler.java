/*
 * Updates the toolbar's button states from a JSON object that maps command strings to booleans. It
 * walks each row of the toolbar container and each MyButton inside it.
 */
package com.lannono.kiyicloud.util.mytoolbar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.orhanobut.logger.Logger;

import org.json.JSONObject;

public class ToolbarActiveStateHandler {
    public static void executeInUIThread(LinearLayout linearLayout, JSONObject jsonObject) {
        try {
            executeInUIThreadCore(linearLayout, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }

    private static void executeInUIThreadCore(LinearLayout linearLayout, JSONObject jsonObject) throws Exception {
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            // Every direct child must be a ViewGroup. Any other view type throws, which the
            // wrapper logs, and later rows are left unchanged.
            ViewGroup subLinearLayout = (ViewGroup) linearLayout.getChildAt(i);
            handleSingleViewGroup(jsonObject, subLinearLayout);
        }
    }

    private static void handleSingleViewGroup(JSONObject jsonObject, ViewGroup subLinearLayout) throws Exception {
        for (int i = 0; i < subLinearLayout.getChildCount(); i++) {
            View child = subLinearLayout.getChildAt(i);
            if (!(child instanceof MyButton)) {
                continue;
            }

            MyButton myButton = (MyButton) child;
            String cmdString = myButton.cmdString;
            if (cmdString != null) {
                // A command missing from the JSON resets its button to inactive, so the object
                // must list every active command. Buttons without a command, such as the expand
                // and close buttons, are skipped.
                boolean active_state = jsonObject.has(cmdString) ? jsonObject.getBoolean(cmdString) : false;
                myButton.setActiveState(active_state);
            }
        }
    }
}
