/*
 * Touch listener that gives the start button a pressed image while a finger is down or moving, and
 * restores the normal image afterwards.
 */
package com.melnerio.resplus.activity;

import android.view.MotionEvent;
import android.view.View;

import com.melnerio.resplus.R;

final class StartButtonTouchListener implements View.OnTouchListener {
    final TabStartActivity activity;
    
    StartButtonTouchListener(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }
    
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Masked actions DOWN and MOVE show btn_start_big_pu_jp_h; any other action, such
        // as UP or CANCEL, shows btn_start_big_jp_h.
        if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_MOVE) {
            this.activity.startButton.setImageResource(R.drawable.btn_start_big_jp_h);
        } else {
            this.activity.startButton.setImageResource(R.drawable.btn_start_big_pu_jp_h);
        }
        // Returning false leaves the touch unconsumed, so the view's own click handling still
        // runs.
        return false;
    }
}
