/*
 * Image button that remembers a toolbar command and whether it is active, and swaps between a
 * normal and an active icon when that state changes.
 */
package com.lannono.kiyicloud.util.mytoolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MyButton extends ImageButton {

    public String cmdString;
    public boolean active;
    public Drawable icon;
    public Drawable iconActive;

    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Sets the flag and the shown image together; when the chosen drawable is null, the image is
     * cleared.
     */
    public void setActiveState(boolean active) {
        this.active = active;
        this.setImageDrawable(active ? this.iconActive : this.icon);
    }
}
