/*
 * Calls onPerform every delay milliseconds through a Handler created in start. A background thread
 * sends it an empty message and then sleeps. stop clears queued messages and sets timer to null,
 * so the old thread's loop ends. A restart also ends the old loop, because each thread keeps
 * looping only while timer still refers to it.
 */
package com.caltelin.tabgame.timer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public abstract class RepetationTimer {

	private static final String LOG_TAG = RepetationTimer.class.getName();

	// milliseconds
	private long delay = 0;
	private volatile Thread timer = null;
	private Handler handler = null;
	private boolean isRunning = false;

	public RepetationTimer(long delay) {
		super();
		this.delay = delay;
	}

	public abstract void onPerform();

	public void start() {
		this.stop();

		this.isRunning = true;

		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				onPerform();
			}
		};

		this.timer = new Thread() {

			public void run() {
				try {
					Thread thisTimer = Thread.currentThread();
					while (thisTimer == timer) {
						try {
							handler.sendMessage(handler.obtainMessage());
							// An interrupt from stop wakes this sleep early. The loop check then
							// fails because timer no longer refers to this thread.
							sleep(delay);
						} catch (InterruptedException e) {
							Log.i(LOG_TAG, "Thread was interrupted");
						}
					}
				} catch (Exception e) {
					// ignored
				}
			}
		};
		this.timer.start();
	}

	public void stop() {
		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
		}

		Thread remTimer = this.timer;
		this.timer = null;
		if (remTimer != null) {
			remTimer.interrupt();
		}
		this.isRunning = false;
	}

	public boolean isRunning() {
		return isRunning;
	}
}
