/*
 * Stand-in for com.chaos.view.PinView (not served): an AppCompatEditText for the one-time code,
 * with the members the app calls. The line colour tints the field's underline.
 */
package com.chaos.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class PinView extends AppCompatEditText {

    private boolean animationEnable;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationEnable(boolean enable) {
        // Stored only; the real view animates digits.
        animationEnable = enable;
    }

    public void setLineColor(int color) {
        setSupportBackgroundTintList(ColorStateList.valueOf(color));
    }
}
