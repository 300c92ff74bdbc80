/*
 * Base for screens shown on the home background. Back does not navigate; it vibrates and asks in a
 * dialog whether to exit. Confirming starts Player with FLAG_ACTIVITY_CLEAR_TOP and a KEY_EXIT_APP
 * extra, then finishes this activity. The static isAppClosing flag is shared by all subclasses,
 * and once it is true, onDestroy ends the whole process with System.exit(0).
 */
package com.caltelin.tabgame.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.caltelin.tabgame.Player;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.system.Util;

public abstract class HomeBackgroundActivity extends BrandableActivity
{
	private static final String LOG_TAG = HomeBackgroundActivity.class
			.getCanonicalName();

	protected static boolean isAppClosing = false;

	@Override
	public void onBackPressed() {
		// instead of going back, ask the user whether to exit the app
		Util.singleButtonVibration(this);

		askUserAboutExit();
	}

	protected void askUserAboutExit() {
		// show the dialog and ask the user whether he wants to close the
		// app
		AlertDialog.Builder ab = new AlertDialog.Builder(HomeBackgroundActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(HomeBackgroundActivity.this.getString(R.string.dialog_exit))
				.setMessage(HomeBackgroundActivity.this.getString(R.string.dialog_exit_really))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
								terminate();
							}
						}).setNegativeButton(R.string.no, null);

		Util.showDialogSafe(ab);
	}

	protected void terminate() {
		Intent closeappIntent = new Intent(HomeBackgroundActivity.this, Player.class);
		// With CLEAR_TOP, if Player is already in the task, the activities above it are closed and
		// the exit extra is delivered to that instance.
		closeappIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		closeappIntent.putExtra("KEY_EXIT_APP", true);
		HomeBackgroundActivity.this.startActivity(closeappIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		try {
			Log.d(LOG_TAG, "onDestroy()");
			super.onDestroy();
			Log.d(LOG_TAG, "onDestroy(): finished");
			// The exit runs only after super.onDestroy has completed the framework teardown; any
			// exception on the way is logged instead of propagated.
			if (isAppClosing) {
				System.exit(0);
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "", ex);
		}
	}

	@Override
	public int getDefaultBrackgroundDrawableId() {
		return R.drawable.back_home;
	}
}
