/*
 * Runs an ITimerTask once, after doInBackground sleeps delay milliseconds. onPostExecute performs
 * the task and then drops the reference to it.
 */
package com.caltelin.tabgame.timer;

import android.os.AsyncTask;
import android.util.Log;

import com.caltelin.tabgame.interfaces.ITimerTask;

public class Timer extends AsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = Timer.class.getName();
	// milliseconds
	private long delay = 0;
	private ITimerTask task = null;

	public Timer(ITimerTask task, long delay) {
		super();
		this.delay = delay;
		this.task = task;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		this.task.perform();
		this.task = null;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Thread.sleep(this.delay);
		} catch (InterruptedException e) {
			Log.e(LOG_TAG, "", e);
		}
		return true;
	}
}
