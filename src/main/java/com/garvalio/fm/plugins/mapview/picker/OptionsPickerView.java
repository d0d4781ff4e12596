/*
 * Inflates the layout from the builder, finds its wheel and either wraps the view in a Dialog or
 * adds it to the bottom of the Activity when shown. setPicker fills the wheel with card names in
 * list order, so the wheel position is also the index into the caller's list. returnData passes
 * that position to the builder's listener, with zero for the other two wheels.
 */
package com.garvalio.fm.plugins.mapview.picker;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvalio.fm.plugins.mapview.R;
import com.garvalio.fm.plugins.mapview.picker.wheelview.view.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker with one wheel of card names, shown in a dialog or at the bottom of the Activity.
 * returnData reports the wheel's current position to the select listener.
 */
public class OptionsPickerView {
    private final OptionsPickerBuilder builder;
    private final View root;
    private final WheelView wheel;
    private Dialog dialog;

    OptionsPickerView(OptionsPickerBuilder builder) {
        this.builder = builder;
        root = View.inflate(builder.context, builder.layoutRes, null);
        // The cast assumes the options1 view in the layout is a WheelView.
        wheel = (WheelView) root.findViewById(R.id.options1);
        wheel.setDividerType(builder.dividerType);
        if (builder.customListener != null) {
            // Runs before the view is placed in a Dialog, so the listener can bind buttons that
            // call show, dismiss or returnData.
            builder.customListener.customLayout(root);
        }
        if (builder.dialog) {
            dialog = new Dialog(builder.context);
            dialog.setContentView(root);
            dialog.setCanceledOnTouchOutside(builder.outSideCancelable);
        }
    }

    public void setPicker(List<CardBean> items) {
        List<String> names = new ArrayList<>();
        for (CardBean item : items) {
            names.add(item.getCardNo());
        }
        // Names are added in list order, so position i on the wheel is items.get(i).
        wheel.setItems(names);
        // Applied again on every call, so refilling the picker moves the wheel back to the
        // builder's selectOption instead of keeping the user's choice.
        wheel.setCurrentItem(builder.selectOption);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        } else if (root.getParent() == null) {
            // This is only valid when the builder was given an Activity as its context; any other
            // Context fails the cast.
            ViewGroup decor = (ViewGroup) ((Activity) builder.context).getWindow().getDecorView();
            decor.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        } else if (root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }

    public void returnData() {
        // Reports the wheel's current index, which is 0 for an empty list; the other two option
        // values are always 0.
        builder.listener.onOptionsSelect(wheel.getCurrentItem(), 0, 0, root);
    }
}
