/*
 * Collects the settings of the picker in package-private fields, which OptionsPickerView reads
 * directly. The setters return the builder so they can be chained before build(). The view keeps a
 * reference to this builder rather than a copy. It reads layoutRes, customListener, dialog,
 * outSideCancelable and dividerType when it is constructed, selectOption each time setPicker runs,
 * and listener each time returnData runs.
 */
package com.garvalio.fm.plugins.mapview.picker;

import android.content.Context;

import com.garvalio.fm.plugins.mapview.picker.listener.CustomListener;
import com.garvalio.fm.plugins.mapview.picker.listener.OnOptionsSelectListener;
import com.garvalio.fm.plugins.mapview.picker.wheelview.view.WheelView;

/**
 * Collects the settings of a single-wheel options picker and builds it.
 */
public class OptionsPickerBuilder {
    final Context context;
    final OnOptionsSelectListener listener;
    /**
     * The layout that OptionsPickerView inflates; it must contain a WheelView with the id
     * options1.
     */
    int layoutRes;
    CustomListener customListener;
    /**
     * When false, the picker is added to the Activity's decor view instead of a Dialog, so the
     * context must then be an Activity.
     */
    boolean dialog;
    boolean outSideCancelable = true;
    /**
     * Index selected after setPicker; WheelView clamps it to the range of the list.
     */
    int selectOption;
    WheelView.DividerType dividerType = WheelView.DividerType.FILL_MAEGIN;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public OptionsPickerBuilder setLayoutRes(int layoutRes, CustomListener customListener) {
        this.layoutRes = layoutRes;
        this.customListener = customListener;
        return this;
    }

    public OptionsPickerBuilder isDialog(boolean dialog) {
        this.dialog = dialog;
        return this;
    }

    public OptionsPickerBuilder setOutSideCancelable(boolean cancelable) {
        this.outSideCancelable = cancelable;
        return this;
    }

    public OptionsPickerBuilder setSelectOptions(int option) {
        this.selectOption = option;
        return this;
    }

    public OptionsPickerBuilder setDividerType(WheelView.DividerType dividerType) {
        this.dividerType = dividerType;
        return this;
    }

    public OptionsPickerView build() {
        // Inflation happens here, so setLayoutRes must already have been called.
        return new OptionsPickerView(this);
    }
}
