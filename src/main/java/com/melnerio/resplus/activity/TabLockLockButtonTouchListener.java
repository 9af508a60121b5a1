/*
 * A touch listener that swaps the TabLockActivity lock button between its pressed and normal
 * images as a finger goes down, moves and lifts.
 */
package com.melnerio.resplus.activity;

import android.view.MotionEvent;
import android.view.View;

import com.melnerio.resplus.R;

final class TabLockLockButtonTouchListener
  implements View.OnTouchListener
{
  final TabLockActivity tabLockActivity;

  TabLockLockButtonTouchListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  // Shows the pressed image while the finger is down or moving.
  @Override
  public final boolean onTouch(View view, MotionEvent event)
  {
    // Masking drops the pointer-index bits before comparing. UP, CANCEL and any other action
    // restore the normal image.
    if (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) || ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE))
      this.tabLockActivity.lockButton.setImageResource(R.drawable.btn_lock_big_pu_jp_h);
    else
      this.tabLockActivity.lockButton.setImageResource(R.drawable.btn_lock_big_jp_h);
    // Returning false leaves the event unconsumed, so the button's own click handling still runs
    // after the image swap.
    return false;
  }
}
