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
        // Masked actions 0 (DOWN) and 2 (MOVE) show btn_stop_pu_jp_h; UP, CANCEL and the rest show
        // btn_stop_jp_h.
        if ((event.getAction() & MotionEvent.ACTION_MASK) != 0 && (event.getAction() & MotionEvent.ACTION_MASK) != 2) {
            this.activity.stopButton.setImageResource(R.drawable.btn_stop_jp_h);
        } else {
            this.activity.stopButton.setImageResource(R.drawable.btn_stop_pu_jp_h);
        }
        // Returning false leaves the event unconsumed, so the click still fires.
        return false;
    }
}
