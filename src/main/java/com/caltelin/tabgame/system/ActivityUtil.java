package com.caltelin.tabgame.system;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.caltelin.tabgame.BaseActivity;
import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.interfaces.ActivityChangedHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class provides some util methods to manage activities.<br></br>
 * Register an {@link ActivityChangedHandler} to be notified about changes of the current activity.
 *
 */
public class ActivityUtil {
	private static final String LOG_TAG = ActivityUtil.class.getName();
	
	/** The latest activity set via {@link #setCurrentActivity(Activity)}, or null if none is set. */
	private static Activity currentActivity;
	private static String oldActivityName;
	
	private static Lock lock = new ReentrantLock(true);
	
	private static List<ActivityChangedHandler> handlers = new ArrayList<ActivityChangedHandler>();
	
	/**
	 * Set the current active Activity and notify the registered handlers.
	 * 
	 * @param activity the activity to set active, or null if there is none
	 */
	public static void setCurrentActivity(Activity activity) {
		// The previous activity is read before anything changes, so the log line and
		// getOldActivityName describe the activity that was replaced.
		final Activity oldActivity = currentActivity;
		
		lock.lock();
		
		// Handlers are notified before currentActivity is assigned, so getCurrentActivity still
		// returns the previous activity inside a callback.
		if (activity == null) {
			fireNoCurrentActivityEvent();
		} else {
			fireSetCurrentActivityEvent(activity);
		}
		
		currentActivity = activity;
		lock.unlock();
		
		// "<unset>" is only used for the log text; the stored old name stays null when there was
		// no previous activity.
		final String oldActivityName = (oldActivity != null ? oldActivity.getClass().getName() : "<unset>");
		ActivityUtil.oldActivityName = (oldActivity != null ? oldActivity.getClass().getName() : null);
		final String curActivityName = (currentActivity != null ? currentActivity.getClass().getName() : "<unset>");
		Log.d(LOG_TAG, "The current activity changed from " + oldActivityName + " to " + curActivityName);
	}
	
	/**
	 * @return <i>true</i> if the current activity is visible
	 */
	public static boolean isCurrentActivityVisible() {
		return isActivityVisible(currentActivity);
	}
	
	/**
	 * A null context is reported as not visible. So is any context that is not a BaseActivity,
	 * because the failed cast is caught.
	 */
	public static boolean isActivityVisible(Context context) {
		if (context != null) {
			try {
				return ((BaseActivity) context).isActivityVisible();
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * @return the current activity, or null if no activity is set (an error is logged in that case)
	 */
	public static Activity getCurrentActivity() throws IllegalStateException {
		if (currentActivity == null) {
			Log.e(LOG_TAG, "Currently there's is no activity active, how can this happen?");
		}
		return currentActivity;
	}

	/**
	 * @return the current activity, or the application context when no activity is set
	 */
	public static Context getCurrentContext() {
		Activity activity = getCurrentActivity();
		return activity != null ? activity : TabtourApp.getAppContext();
	}
	
	/**
	 * @return the name of the old activity
	 */
	public static String getOldActivityName() {
		return oldActivityName;
	}
	
	/**
	 * @return the java class name of the current activity
	 */
	public static String getCurrentActivityName() {
		return (currentActivity != null ? currentActivity.getClass().getName() : null);
	}
	
	/**
	 * register an {@link ActivityChangedHandler} to be fired upon activity changes
	 *
	 * @param handler the {@link ActivityChangedHandler} with the action to take
	 */
	public static void registerHandler(ActivityChangedHandler handler) {
		lock.lock();
		// Duplicates are not filtered. A handler registered twice is called twice per change, in
		// registration order.
		handlers.add(handler);
		lock.unlock();
	}
	
	// ---------------------------------------------------- EVENT HANDLING ---------------------------------------------------------
	
	/**
	 * Notifies the handlers that there is no current activity
	 *
	 */
	private static final void fireNoCurrentActivityEvent() {
		for (ActivityChangedHandler handler : handlers) {
			handler.onNoCurrentActivity();
		}
	}
	
	/**
	 * Fires an update event with the source of change
	 *
	 * @param source the source caused the change
	 */
	private static final void fireSetCurrentActivityEvent(Activity source) {
		for (ActivityChangedHandler handler : handlers) {
			handler.onSetCurrentActivity(source);
		}
	}
	
	public static boolean googlePlayServicesAreAvailable(Activity activity) {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
		
		if (status == ConnectionResult.SUCCESS) {
			Log.d(LOG_TAG, "Google Play services is available.");
			return true;
		} else {
			// Only user-recoverable errors show a dialog. Any other status returns false without
			// showing anything.
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				// 1001 is the request code the dialog passes back to the activity's
				// onActivityResult when the resolution finishes.
				Dialog playServicesError = GooglePlayServicesUtil.getErrorDialog(status, activity, 1001);
				playServicesError.show();
			}
			return false;
		}
	}
	
}
