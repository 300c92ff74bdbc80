package com.caltelin.tabgame;

import android.content.Intent;

import java.io.Serializable;

/**
 * An activity started for a result. finish(int, AO) hands the outcome, together with the handler
 * the starting controller put into the intent, back to BaseActivity.onActivityResult of the caller.
 *
 * @param <AO> The type of the activity's outcome
 */
public abstract class NestedActivity<AO extends Serializable> extends BaseActivity {

	/**
	 * Travels in the starting intent and back in the result; the calling activity runs it.
	 */
	public interface ActivityResultHandler<AO extends Serializable> extends Serializable {
		/** The controllers put the handler under this interface's class name. */
		String INTENT_KEY = ActivityResultHandler.class.getName();
		String INTENT_OUTCOME_KEY = INTENT_KEY + ".outcome";

		void onActivityFinished(int resultCode, AO outcome);
	}

	protected void finish(int resultCode, AO outcome) {
		finish(resultCode, outcome, null);
	}

	/**
	 * @param data the result intent to hand on (may be null); the handler and outcome are added to it
	 */
	protected void finish(int resultCode, AO outcome, Intent data) {
		final Intent result = data != null ? data : new Intent();
		result.putExtra(ActivityResultHandler.INTENT_KEY, getIntent().getSerializableExtra(ActivityResultHandler.INTENT_KEY));
		result.putExtra(ActivityResultHandler.INTENT_OUTCOME_KEY, outcome);
		setResult(resultCode, result);
		finish();
	}
}
