/*
 * Handles header taps: every tap vibrates, but only the header_home view navigates, starting the
 * home activity.
 */
package com.caltelin.tabgame.listeners;

import android.content.Intent;
import android.view.View;

import com.caltelin.tabgame.Player;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.system.Util;

public class HeaderClickListener implements View.OnClickListener {

	private static final String LOG_TAG = HeaderClickListener.class.getName();

	private static Class homeClass = Player.class;

	public static Class getHomeClass() {
		return homeClass;
	}

	@Override
	public void onClick(View v) {

		Util.singleButtonVibration(v.getContext());
		if (v.getId() == R.id.header_home) {
			Intent intent = new Intent(v.getContext(), homeClass);
			// Returns to an existing home instance and finishes the activities above it in the
			// task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			v.getContext().startActivity(intent);
		}
	}
}
