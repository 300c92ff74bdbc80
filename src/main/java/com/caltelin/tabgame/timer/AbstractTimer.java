/*
 * Calls onPerform repeatedly on the thread that owns the Handler. start runs it once right away
 * and then posts a Runnable that runs it again and re-posts itself while isRunning is true. stop
 * removes pending posts and clears the flag. A delay of 100 ms or less makes start only log an
 * error, and that includes the no-argument constructor's default of 0.
 */
package com.caltelin.tabgame.timer;

import android.os.Handler;
import android.util.Log;

public abstract class AbstractTimer {

	private static final String LOG_TAG = AbstractTimer.class.getName();
	private Handler handler;
	private Runnable runnable;
	
	private boolean isRunning = false;

	// milliseconds
	protected long delay;

	/**
	 * Both constructors call init(), so handler and runnable always exist.
	 */
	public AbstractTimer() {
		init();
	}
	
	public AbstractTimer(long delay) {
		this.delay = delay;
		init();
	}

	public void start() {
		// Removing any pending post first means a repeated start call never leaves two posting
		// chains alive.
		this.stop();
		if (this.delay <= 100) {
			Log.e(LOG_TAG, "Should not use repetition timer if delay is <= 100");
		} else {
			this.isRunning = true;
			onPerform();
			// Checked after onPerform, so an onPerform that calls stop prevents the first post.
			if (this.isRunning) {
				this.handler.postDelayed(runnable, this.delay);
			}
		}
	}

	public void stop() {
		this.handler.removeCallbacks(runnable);
		this.isRunning = false;
	}

	public boolean isRunning() {
		return this.isRunning;
	}

	public abstract void onPerform();
	
	private void init() {
		this.handler = new Handler();
		this.runnable = new Runnable() {
			@Override
			public void run() {
				onPerform();
				if (isRunning) {
					handler.postDelayed(this, delay);
				}
			}
		};
	}
}
