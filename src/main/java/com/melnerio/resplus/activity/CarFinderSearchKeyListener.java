/*
 * Key listener for a car finder dialog: onKey returns true only for the search key, so every other
 * key, back included, reaches the dialog's default handling.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Consumes the search key so the progress dialog's default handling never sees it.
 */
final class CarFinderSearchKeyListener implements DialogInterface.OnKeyListener {
    final CarFinderCameraActivity activity;

    CarFinderSearchKeyListener(CarFinderCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // discard search button
        return (KeyEvent.KEYCODE_SEARCH == keyCode);
    }
}
