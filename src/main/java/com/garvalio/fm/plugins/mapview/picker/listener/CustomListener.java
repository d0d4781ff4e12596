/*
 * Called with the inflated picker layout before it is shown.
 */
package com.garvalio.fm.plugins.mapview.picker.listener;

import android.view.View;

/**
 * Binds the controls of a custom picker layout once it is inflated.
 */
public interface CustomListener {
    void customLayout(View v);
}
