/*
 * Opens the Login activity. A tap vibrates and shows it with the home button enabled. The static
 * helpers let other code open it directly, optionally marking that authentication failed.
 */
package com.caltelin.tabgame.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.caltelin.tabgame.Login;
import com.caltelin.tabgame.system.Util;

public class LoginClickListener implements View.OnClickListener {

	private static final String LOG_TAG = "TabGame.LoginClickListener.java";

	/**
	 * Used to start Login instead of the tapped view's context; the view's context is used only
	 * for the vibration.
	 */
	private Context context;

	public LoginClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(View v) {

		Util.singleButtonVibration(v.getContext());
		showLoginScreen(this.context, true);
	}

	public static void showLoginScreen(Context context, boolean showHomeButton) {
		Intent intent = new Intent(context, Login.class);
		intent.putExtra("KEY_SHOW_HOMEBUTTON", showHomeButton);
		context.startActivity(intent);
	}

	public static void showLoginAfterFailedAuthentication(Context context, boolean showHomeButton) {
		Intent intent = new Intent(context, Login.class);
		intent.putExtra("KEY_SHOW_HOMEBUTTON", showHomeButton);
		// This extra is the only difference from showLoginScreen.
		intent.putExtra("KEY_AUTHENTICATION_FAILED", true);
		context.startActivity(intent);
	}
}
