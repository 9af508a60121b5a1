/*
 * Runnable that lowers CarStatusTask.timeoutSeconds by one on each run and reposts itself on
 * timeoutHandler a second later, calling stopTimeout once the count runs out. For example,
 * starting from 3 it runs at 3 and 2, and the third run, seeing 1, sets 0 and calls stopTimeout.
 */
package com.melnerio.resplus.activity;

/**
 * Ticks once a second on timeoutHandler, counting timeoutSeconds down. When the three-minute window
 * of fresh ECU data ends, it calls stopTimeout, which blanks the status views.
 */
final class CountdownTask implements Runnable {
    final CarStatusTask task;

    CountdownTask(CarStatusTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // A window that started with under 1 s left (0) ends here too instead of counting below 0.
        if (task.timeoutSeconds <= 1) {
            task.timeoutSeconds = 0;
            task.stopTimeout();
        } else {
            task.timeoutSeconds--;
            task.timeoutHandler.postDelayed(this, 1000L);
        }
    }
}
