/*
 * Builds a horizontal icon toolbar from two JSON assets and wires its buttons to the page in a
 * WebView. toolbar.json defines buttons by cmd and icon, and stacked_toolbar.json gives the layout
 * order. In that order, a string places that command on the main row, and an object adds an expand
 * button that swaps the main row for a hidden row of its children. Clicking a command button posts
 * a froala.operation call with the command and the button's current active state, which
 * ToolbarActiveStateHandler keeps up to date.
 */
package com.lannono.kiyicloud.util.mytoolbar;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannono.kiyicloud.util.AssetUtil;
import com.orhanobut.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToolbarUtil {
    static final String prefix = "toolbar/";
    WebView webView;

    public ToolbarUtil(WebView webView) {
        this.webView = webView;
    }

    /**
     * Failures are only logged, and any rows added before the failure stay in the container.
     */
    public void createToolbarLayout(Activity activity, LinearLayout linearLayout) {
        try {
            createToolbarLayoutCore(activity, linearLayout);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            e.printStackTrace();
        }
    }

    private void createToolbarLayoutCore(Activity activity, LinearLayout linearLayout) throws Exception {
        String toolbarString = AssetUtil.loadJSONFromAsset(activity, prefix + "toolbar.json");
        String stackedToolbarString = AssetUtil.loadJSONFromAsset(activity, prefix + "stacked_toolbar.json");

        // Both assets must parse as JSON arrays; otherwise nothing is added to the container.
        JSONArray toolbarArray = new JSONArray(toolbarString);
        JSONArray stackedToolbarArray = new JSONArray(stackedToolbarString);

        LinearLayout linearLayoutMain = createLinearLayout(activity);
        // The main row goes into the container first, and each stacked object then appends its own
        // row after it, in asset order.
        linearLayout.addView(linearLayoutMain);

        for (int i = 0; i < stackedToolbarArray.length(); i++) {
            JSONObject jsonObject = stackedToolbarArray.optJSONObject(i);
            // optJSONObject returns null for entries that are not objects, and those entries are
            // then read as command strings.
            if (jsonObject == null) {
                // 说明是字符串
                String cmdString = stackedToolbarArray.getString(i);
                addCmdButtons(activity, toolbarArray, cmdString, linearLayoutMain);
            } else {
                handleHaveChildObject(activity, linearLayout, linearLayoutMain, toolbarArray, jsonObject);
            }
        }
    }

    private void handleHaveChildObject(Activity activity, LinearLayout linearLayout, LinearLayout linearLayoutMain, JSONArray toolbarArray, JSONObject jsonObject) throws Exception {
        // 说明是对象
        String icon = jsonObject.optString("icon");
        // The expand button has no command, so only its own listener reacts to clicks and the
        // state handler leaves it alone.
        MyButton expand_button = createImageButton(activity, icon, null);
        linearLayoutAddIcons(linearLayoutMain, expand_button);

        LinearLayout subLinearLayout = createLinearLayout(activity);
        linearLayout.addView(subLinearLayout);
        // Submenu rows start hidden. The close button, placed first, and the expand button toggle
        // which row is visible.
        subLinearLayout.setVisibility(View.GONE);

        MyButton closeButton = createImageButton(activity, "arrow-circle-left", null);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subLinearLayout.setVisibility(View.GONE);
                linearLayoutMain.setVisibility(View.VISIBLE);
            }
        });
        linearLayoutAddIcons(subLinearLayout, closeButton);

        expand_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linearLayoutMain.setVisibility(View.GONE);
                subLinearLayout.setVisibility(View.VISIBLE);
            }
        });

        // children is required, so an object without it throws and stops building the remaining
        // entries.
        JSONArray childrenArray = jsonObject.getJSONArray("children");
        for (int j = 0; j < childrenArray.length(); j++) {
            String childCmd = childrenArray.getString(j);
            addCmdButtons(activity, toolbarArray, childCmd, subLinearLayout);
        }
    }

    private LinearLayout createLinearLayout(Activity context) {
        LinearLayout linearLayoutMain = new LinearLayout(context);
        linearLayoutMain.setOrientation(LinearLayout.HORIZONTAL);
        return linearLayoutMain;
    }

    private void linearLayoutAddIcons(ViewGroup linearLayout, View widget) {
        int availableScrollBarSizePx = dpToPx(40);

        // Zero width with weight 1 makes all icons in a row share its width equally, each 40dp
        // high.
        linearLayout.addView(widget, new LinearLayout.LayoutParams(0, availableScrollBarSizePx, 1));
    }

    private JSONObject findByCmd(JSONArray jsonArray, String cmd) throws Exception {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // An entry lacking cmd throws here. With duplicate cmds the first match wins, and an
            // unknown cmd returns null so its button is skipped.
            String subCmd = jsonObject.getString("cmd");
            if (subCmd.equals(cmd)) {
                return jsonObject;
            }
        }

        return null;
    }

    private void addCmdButtons(Activity activity, JSONArray toolbarArray, String childCmd, ViewGroup linearLayoutMain) throws Exception {
        JSONObject jsonObject = findByCmd(toolbarArray, childCmd);
        if (jsonObject == null) {
            return;
        }

        String icon = jsonObject.optString("icon", "");
        MyButton button = createImageButton(activity, icon, childCmd);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's active flag is sent as it stands; a click does not toggle it, and
                // it changes only through setActiveState.
                executeCmd(button.cmdString, button.active);
            }
        });

        linearLayoutAddIcons(linearLayoutMain, button);
    }

    private void executeCmd(String cmd, boolean active) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("function_name", "froala.operation");
            jsonObject.put("cmd", cmd);
            jsonObject.put("active", active);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return;
        }

        OriginCallH5.executeCmd(webView, jsonObject);
    }

    private static int dpToPx(int dp) {
        // Uses the system display density and truncates the result. At density 2.75, 40dp gives
        // 110 px; at 1.33, 53.2 truncates to 53.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    private MyButton createImageButton(Activity context, String iconName, String cmdString) {
        MyButton imageButton = new MyButton(context);
        imageButton.cmdString = cmdString;
        imageButton.active = false;

        // Entries without an icon name get a button with no drawables and the default button
        // background.
        if (!iconName.isEmpty()) {
            setIcon(context, imageButton, iconName);
        }

        return imageButton;
    }

    private void setIcon(Activity context, MyButton imageButton, String iconName) {
        // Loads name.png and name.active.png from the toolbar/icons assets, so an icon needs both
        // files for setActiveState to show an image in either state.
        Drawable icon = AssetUtil.getDrawableFromAssets(context, "toolbar/icons/" + iconName + ".png");
        Drawable iconActive = AssetUtil.getDrawableFromAssets(context, "toolbar/icons/" + iconName + ".active.png");
        imageButton.icon = icon;
        imageButton.iconActive = iconActive;

        imageButton.setImageDrawable(icon);
        imageButton.setBackgroundColor(Color.TRANSPARENT); // 透明
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
