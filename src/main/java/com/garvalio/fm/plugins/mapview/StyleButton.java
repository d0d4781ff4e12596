/*
 * Gives a button a rounded background and text that switch to a darker shade while pressed. The
 * two setters store the colour and the corner radius, and each one rebuilds the whole background
 * from both stored values, so they can be called in either order. The static background and darker
 * helpers are package-visible so that StyleLinerlayout builds its background the same way.
 */
package com.garvalio.fm.plugins.mapview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

/**
 * A button whose background and text take one colour and a darker shade of it while pressed,
 * with rounded corners.
 */
public class StyleButton extends Button {
    /**
     * The state set matched while the view is pressed, shared by the background drawable and the
     * text colours.
     */
    private static final int[] PRESSED = new int[]{android.R.attr.state_pressed};
    /**
     * Used only once a setter rebuilds the background; until then the view keeps its default
     * background.
     */
    private int bgColor = Color.WHITE;
    /**
     * Corner radius in pixels, passed unchanged to GradientDrawable.setCornerRadius.
     */
    private int radius = 0;

    public StyleButton(Context context) {
        super(context);
    }

    public void setBgNormalPressedcolor(int color) {
        bgColor = color;
        setBackground(background(bgColor, radius));
    }

    public void setRadius(int radius) {
        this.radius = radius;
        setBackground(background(bgColor, radius));
    }

    public void setTextNormalPressedcolor(int color) {
        // The pressed entry comes before the empty state set because the first matching entry wins
        // and the empty set matches every state; in the other order the pressed colour would never
        // show.
        setTextColor(new ColorStateList(new int[][]{PRESSED, new int[0]}, new int[]{darker(color), color}));
    }

    /** The colour while not pressed, a darker shade while pressed, both with the corner radius. */
    static StateListDrawable background(int color, int radius) {
        // The drawables are built fresh on every call, so each view that calls this gets its own
        // instances.
        StateListDrawable states = new StateListDrawable();
        states.addState(PRESSED, shape(darker(color), radius));
        states.addState(new int[0], shape(color, radius));
        return states;
    }

    private static GradientDrawable shape(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }

    /**
     * Scales red, green and blue by three quarters with integer division and keeps alpha; for
     * example 200 becomes 150 and 255 becomes 191.
     */
    static int darker(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 3 / 4,
                Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
    }
}
