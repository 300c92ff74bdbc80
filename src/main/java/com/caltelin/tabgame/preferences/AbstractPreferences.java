/*
 * Base for the preference singletons: lazily creates one PreferenceStorage under the subclass's
 * name and judges whether a stored timestamp is stale. Subclasses supply the storage name and the
 * key of their active entry.
 */
package com.caltelin.tabgame.preferences;

import android.content.Context;
import android.util.Log;

import com.caltelin.tabgame.system.ActivityUtil;

public abstract class AbstractPreferences {
	private static final String LOG_TAG = AbstractPreferences.class.getName();
	/**
	 * Created once by getPref and reused for the object's lifetime.
	 */
	private PreferenceStorage pref;

	public abstract String getPrefsName();

	public abstract String getPrefsActiveName();

	/**
	 * Storage is created on the first call that finds a context and reused, so only the first such
	 * context matters. A null context falls back to the current activity, then to the application
	 * context.
	 */
	protected PreferenceStorage getPref(Context applicationContext) {
		if (pref == null) {
			if (applicationContext == null) {
				applicationContext = ActivityUtil.getCurrentContext();
			}
			// Waits 100 ms once and asks for the current context again before giving up.
			int sleepTimeMs = 100;
			if (applicationContext == null) {
				Log.i(LOG_TAG, "Retry after " + sleepTimeMs + " ms");
				try {
					Thread.sleep(sleepTimeMs);
				} catch (InterruptedException e) {
					Log.e(LOG_TAG, "", e);
				}
				applicationContext = ActivityUtil.getCurrentContext();
			}

			// The storage is still created and cached with a null context after this log.
			if (applicationContext == null) {
				Log.e(LOG_TAG,
						"Could not get Pref because context is null. " + this.getClass().getSimpleName());
			}
			pref = new PreferenceStorage(applicationContext, this.getPrefsName(), true, true);
		}
		return pref;
	}

	/**
	 * Refresh is due when the stored timestamp is missing (the default equals now, giving true) or
	 * one day or more old: 36 hours gives 1.5 days, so true; 12 hours gives 0.5, so false. A
	 * stored 0 is always stale.
	 */
	public boolean isToRefresh(Context activity, String timestampName) {
		long currentTimeInMs = System.currentTimeMillis();
		long timestampLastServerUpdateMillis;
		timestampLastServerUpdateMillis = getPref(activity).readValue(timestampName, currentTimeInMs);

		boolean isToRefresh;
		long diff = (long) (currentTimeInMs - timestampLastServerUpdateMillis);
		double dayDiff = diff / 1000.0;
		dayDiff = dayDiff / 60.0;
		dayDiff = dayDiff / 60.0;
		dayDiff = dayDiff / 24.0;
		if (dayDiff >= 1 || (currentTimeInMs == timestampLastServerUpdateMillis)) {
			isToRefresh = true;
		} else {
			isToRefresh = false;
		}
		return isToRefresh;
	}
}
