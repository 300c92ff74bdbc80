package com.dorvario.esptotcore.timer;

import android.os.Handler;
import android.util.Log;

/**
 * Repeating timer
 *
 */

public abstract class AbstractTimer {

    // Debug tags
    private static final String LOG_TAG                        = AbstractTimer.class.getCanonicalName();

    /**
     * Handler and runnable are built only by init, which both constructors call.
     */
    private Handler    handler   = null;
    private Runnable   runnable  = null;
    private boolean    isRunning = false;
    protected long     delay;

    /**
     * Constructor
     */
    public AbstractTimer() {
        init();
    }
    /**
     * Constructor
     * @param delay
     */
    public AbstractTimer(long delay) {
        this.delay = delay;
        init();
    }

    /**
     * Calling start again restarts the cycle, because stop first clears any pending run.
     */
    public void start() {
        /*
         *    Always clear (just in case)
         */
        stop();

        /*
         *    Sanity check
         */
        if ( delay <= 100 ) {
            // Delays of 100 ms or less are refused. Example: 100 logs and returns, while 101
            // starts.
            Log.e(LOG_TAG, "Should not use repetition timer if delay is <= 100");
            return;
        }

        // onPerform runs once immediately, and again every delay after that.
        isRunning = true;

        /*
         *    Immediately perform actions to the handler
         */
        onPerform();

        /*
         *    Register next handler
         */
        handler.postDelayed(runnable, delay);
    }

    /*
     *    Stop the repetition
     */
    public void stop() {
        /*
         *    Stop pending handler
         */
        handler.removeCallbacks(runnable);
        // Clears the flag even when nothing was pending.
        isRunning = false;
    }

    /*
     *    Declare a function to be implemented
     */
    public abstract void onPerform();


    public boolean isRunning() {
        return isRunning;
    }

    private void init() {

        handler   = new Handler();
        runnable  = new Runnable() {

            @Override
            public void run() {
                AbstractTimer.this.onPerform();
                // Reschedules itself after each run, so the period is delay plus onPerform's run
                // time. A changed delay applies from the next cycle.
                handler.postDelayed(this, delay);
            }
        };

    } // init

}
