/*
 * Receives the first wheel's index; the picker passes zero for the other two.
 */
package com.garvalio.fm.plugins.mapview.picker.listener;

import android.view.View;

/**
 * Receives the wheel positions when the picker returns its data.
 */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
