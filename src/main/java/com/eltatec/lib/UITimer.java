package com.eltatec.lib;

import android.os.Handler;

/**
 * Runs a task every intervalMs on the handler's thread until stop(). The task runs at once on
 * start(), or after a first interval when bDelayFirstRun is true. stop() may be called from the
 * task itself.
 */
public class UITimer {

    private final Handler mHandler;
    private final Runnable mTask;
    private final int mIntervalMs;
    private final boolean mDelayFirstRun;
    private boolean mEnabled = false;

    private final Runnable mRunner = new Runnable() {
        @Override
        public void run() {
            if (!mEnabled) return;
            mTask.run();
            if (mEnabled) {
                mHandler.postDelayed(this, mIntervalMs);
            }
        }
    };

    public UITimer(Handler handler, Runnable task, int intervalMs) {
        this(handler, task, intervalMs, false);
    }

    public UITimer(Handler handler, Runnable task, int intervalMs, boolean bDelayFirstRun) {
        mHandler = handler;
        mTask = task;
        mIntervalMs = intervalMs;
        mDelayFirstRun = bDelayFirstRun;
    }

    public void start() {
        stop();
        mEnabled = true;
        if (mDelayFirstRun) {
            mHandler.postDelayed(mRunner, mIntervalMs);
        } else {
            mHandler.post(mRunner);
        }
    }

    public void stop() {
        mEnabled = false;
        mHandler.removeCallbacks(mRunner);
    }
}
