/*
 * Sets all four margins of a view and asks for a new layout; a view whose layout params carry no
 * margins is left untouched, and no error is raised.
 */
package com.lannono.kiyicloud.util;

import android.view.View;
import android.view.ViewGroup;

public class InnerWebViewHandler {
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }
}
