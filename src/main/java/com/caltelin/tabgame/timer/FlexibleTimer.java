package com.caltelin.tabgame.timer;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * An Android Countdown Timer, with 
 * a new start() method that starts from some time offset.
 *
 */
public abstract class FlexibleTimer {

    /**
     * Duration in millis from the start until the countdown is done.
     */
    private final long mMillisInFuture;

    /**
     * The interval in millis that the user receives callbacks
     */
    private final long mCountdownInterval;

    /**
     * This is an absolute deadline on the elapsedRealtime clock, so wall clock changes do not move
     * it.
     */
    private long mStopTimeInFuture;

    /**
     * boolean representing if the timer was cancelled
     */
    private boolean mCancelled = false;

    /**
     * @param millisInFuture The number of millis in the future from the call
     ***   to {@link #start()} until the countdown is done and {@link #onFinish()}
     ***   is called.
     * @param countDownInterval The interval along the way to receive
     ***   {@link #onTick(long)} callbacks.
     */
    public FlexibleTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
    	// The flag also stops a message that was already taken off the queue and is waiting for
    	// this lock, which removeMessages cannot reach.
    	mCancelled = true;
        mHandler.removeMessages(MSG);
    }

    /**
     * Start the countdown.
     */
    public final synchronized FlexibleTimer start() {
    	mCancelled = false;
        // A non-positive duration calls onFinish synchronously, and onTick is never called.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        // The first message is sent without delay, so the first onTick comes immediately.
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return this;
    }
    
    /**
     * Start the countdown, but considering that "x" millis have elapsed from the beginning.
     */
    public final synchronized FlexibleTimer startWithPassedTime(long millisPassed) {
    	mCancelled = false;
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        // Example: with millisInFuture 60000 and millisPassed 15000, the deadline is 45000 ms from
        // now. If millisPassed is at least millisInFuture, the first message calls onFinish.
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture - millisPassed;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return this;
    }


    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    private static final int MSG = 1;


    // handles counting down
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (FlexibleTimer.this) {
                if (mCancelled) {
                    return;
                }

                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                // onFinish runs once and sends no further message.
                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    // The tick start is taken before onTick, so time spent in onTick is subtracted
                    // from the next delay.
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += mCountdownInterval;

                    // Example: with a 1000 ms interval and an onTick that took 2500 ms, the delay
                    // starts at -1500, and the loop raises it to 500 so ticks stay on the interval
                    // grid.
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
