package com.dorvario.esptotcore.interfaces;

import android.app.Activity;

/**
 * Implementers are told when a current activity is set and when none remains.
 */
public interface ActivityChangedHandler
{
	/**
	 * Function called when a new activity is set
	 * @param activity
	 */
	void onSetCurrentActivity(Activity activity);
	
	/**
	 * Function called when we dont have any more current activity
	 */
	void onNoCurrentActivity();
	
}
