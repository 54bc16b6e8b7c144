package app.eltalin.pro.inc.model;

import android.graphics.drawable.Drawable;

/**
 * A small label with an icon and a background colour, shown by PillAdapter.
 */
public class Pill {
    /**
     * Nothing in this class sets the fields, so a new Pill has null text and icon and colour 0.
     */
    private String text;
    private Drawable icon;
    private int color;

    public String getText() {
        return text;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }
}
