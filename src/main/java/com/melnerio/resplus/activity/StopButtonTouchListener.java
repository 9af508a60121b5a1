/*
 * Touch listener that shows the stop button's pressed image while a finger is down or moving, and
 * its normal image for any other touch action.
 */
package com.melnerio.resplus.activity;

import android.view.MotionEvent;
import android.view.View;

import com.melnerio.resplus.R;

final class StopButtonTouchListener implements View.OnTouchListener {
    final TabStartActivity activity;

    StopButtonTouchListener(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Masked actions DOWN and MOVE show btn_stop_pu_jp_h; UP, CANCEL and the rest show
        // btn_stop_jp_h.
        if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_MOVE) {
            this.activity.stopButton.setImageResource(R.drawable.btn_stop_jp_h);
        } else {
            this.activity.stopButton.setImageResource(R.drawable.btn_stop_pu_jp_h);
        }
        // The touch is not consumed, so the button's click listener still fires.
        return false;
    }
}
