package com.dorvario.esptotcore.timer;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.dorvario.esptotcore.system.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Countdown timer driven by a Handler. It ticks at an interval that shrinks as the end nears, then
 * calls onFinish once. Callbacks run on the handler's thread while holding the instance lock.
 */
public abstract class AbstractDorvarioTimer {

    //
    // ------------ Constants ---------------
    //

    private static final int  MSG     = 1;
    // Debug tags
    private static final String LOG_TAG                        = AbstractDorvarioTimer.class.getCanonicalName();

    //
    // ------------ Members ---------------
    //

    // The interval in millis that the user receives callbacks
    private long              mCountdownInterval;
    /**
     * A non-zero value pins the tick interval and switches off evaluateInterval.
     */
    private long              fixedCountdownInterval;
    private long              mMillisInFuture;
    /**
     * Atomic so isTimerRunning can be read from any thread without taking the instance lock.
     */
    private AtomicBoolean     isRunning;
    // boolean representing if the timer was cancelled
    private boolean           mCancelled      = false;
    // The time when the timer is scheduled to stop in elapsed real time
    private long              mStopTimeInFuture;

    //
    // ------------ Methods ---------------
    //

    /**
     * Constructor for {@link AbstractDorvarioTimer}.
     * setMillisInFuture(millisInFuture) should be called
     *
     */
    public AbstractDorvarioTimer() {
        super();
        // mMillisInFuture stays 0 until set. Starting then calls onFinish at once without ticking.
        isRunning = new AtomicBoolean(false);
    }

    public AbstractDorvarioTimer(long millisInFuture) {
        super();
        mMillisInFuture = millisInFuture;
        isRunning = new AtomicBoolean(false);
    }

    /**
     * Set the amount of time that the timer should count down.
     * setMillisInFuture(millisInFuture) should be called
     *
     * @param millisInFuture The number of millis in the future from the call to {@link #start()} until the countdown is done and {@link #onFinish()} is called.
     */
    public void setMillisInFuture(long millisInFuture) {
        mMillisInFuture = millisInFuture;
    }

    /**
     * Set the time interval for each callback.
     * If not set, the {@link AbstractDorvarioTimer} will determine this.
     * setMillisInFuture(millisInFuture) should be called
     *
     * @param countdownInterval Interval used in callback
     */
    public void setFixedCountdownInterval(long countdownInterval) {
        fixedCountdownInterval = countdownInterval;
        this.mCountdownInterval = countdownInterval;
    }

    /**
     * Start the countdown.
     * setMillisInFuture(millisInFuture) should be called
     */
    public synchronized void start() {
        startTheTimer(mMillisInFuture, 0);
    }

    /**
     * Start the countdown with passed time already elapsed
     * setMillisInFuture(millisInFuture) should be called
     *
     * @param millisPassed millis already passed by
     */
    public synchronized void startWithPassedTime(long millisPassed) {
        startTheTimer(mMillisInFuture, millisPassed);
    }

    /**
     * Start the countdown.
     *
     * @param millisInFuture millis to countdown
     * @param millisPassed millis already passed by
     */
    protected void startTheTimer(long millisInFuture, long millisPassed){
        mHandler.removeMessages(MSG);
        isRunning.set(true);
        mCancelled = false;
        // Example: 60000 ms to count with 15000 ms passed leaves 45000 ms, so ticks come every
        // second.
        final long millisToCountdown = (millisInFuture - millisPassed);
        if (millisToCountdown <= 0) {  // Ex.:  Passed more time than interval to countdown
            // onFinish runs synchronously inside start, and isRunning is still true while it runs.
            onFinish();
            isRunning.set(false);
            return;
        }
        evaluateInterval(millisToCountdown);
        // Start ticking
        mStopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture - millisPassed;
        // The first message is sent without delay, so the first tick comes as soon as the looper
        // handles it.
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        // The flag stops a message that is already being handled. removeMessages drops the ones
        // still queued.
        mCancelled = true;
        mHandler.removeMessages(MSG);
        isRunning.set(false);
    }

    /**
     * Check if the timer is running
     */
    public boolean isTimerRunning() {
        return isRunning.get();
    }

    //
    // ------------ HANDLERS and CALLBACKS ---------------
    //

    /**
     * Chooses the tick interval from the remaining time, unless a fixed interval is set.
     * Called on start and again on each {@link #onTick(long)}.
     */
    private void evaluateInterval(long remaining) {
        // A fixed interval set through setFixedCountdownInterval is never overwritten here.
        if(fixedCountdownInterval != 0) return;
        // Example: 30 s left ticks every second, 2 h left every 10 minutes, and 3 days left once a
        // day.
        if (remaining <= 10 * Constants.ONE_SECOND) {
            mCountdownInterval = 100;
        } else if (remaining < 5 * Constants.ONE_MINUTE) {
            mCountdownInterval = Constants.ONE_SECOND;
        } else if (remaining < Constants.ONE_HOUR) {
            mCountdownInterval = Constants.ONE_MINUTE;
        } else if (remaining < 5 * Constants.ONE_HOUR) {
            mCountdownInterval = 10 * Constants.ONE_MINUTE;
        } else if (remaining < 48 * Constants.ONE_HOUR) {
            mCountdownInterval = Constants.ONE_HOUR;
        } else {
            mCountdownInterval = Constants.ONE_DAY;
        }
    }

    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    protected abstract void onTick(long millisUntilFinished);


    /**
     * Callback fired when the timer has finished
     */
    protected abstract void onFinish();

    //
    // ------------ Handler ---------------
    //

    private Handler       mHandler    = new Handler() {
        // The no-argument Handler binds to the looper of the thread that constructs the timer, so
        // that thread must have one.
        @Override
        public void handleMessage(Message msg) {

            // The instance lock keeps start and cancel from changing state in the middle of a
            // step.
            synchronized (AbstractDorvarioTimer.this) {
                if (mCancelled) {
                    return;
                }
                // Remaining time is recomputed from the elapsed-realtime deadline, so late message
                // delivery does not add up across ticks.
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    AbstractDorvarioTimer.this.onFinish();
                    // The countdown has finished and the timer is in not running anymore
                    isRunning.set(false);
                } else if (millisLeft < mCountdownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG),  millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    // onTick gets the remaining time measured before it runs.
                    AbstractDorvarioTimer.this.onTick(millisLeft);
                    // Reevaluates the interval, if it changes take effect
                    // with next ONE interval only
                    evaluateInterval(millisLeft);
                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();
                    // special case: user's onTick took more than interval to complete, skip the missed intervals
                    while (delay < 0) delay += mCountdownInterval;
                    // Example: with a 1000 ms interval, an onTick of 250 ms gives a 750 ms delay,
                    // and one of 2300 ms gives -1300 + 2000 = 700 ms.
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
