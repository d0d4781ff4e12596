/*
 * Gives a LinearLayout the same two-state rounded background as StyleButton by calling
 * StyleButton.background, and it keeps the colour and radius so that each setter can rebuild it.
 */
package com.garvalio.fm.plugins.mapview;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

/**
 * A clickable layout whose background takes one colour and a darker shade of it while pressed,
 * with rounded corners.
 */
public class StyleLinerlayout extends LinearLayout {
    private int bgColor = Color.WHITE;
    private int radius = 0;

    public StyleLinerlayout(Context context) {
        super(context);
    }

    /**
     * Rebuilds with the radius stored earlier, so the setters can be called in either order.
     */
    public void setBgNormalPressedcolor(int color) {
        bgColor = color;
        setBackground(StyleButton.background(bgColor, radius));
    }

    public void setRadius(int radius) {
        this.radius = radius;
        setBackground(StyleButton.background(bgColor, radius));
    }
}
