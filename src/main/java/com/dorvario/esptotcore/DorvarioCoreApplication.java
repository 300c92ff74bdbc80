package com.dorvario.esptotcore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.dorvario.esptotcore.interfaces.ActivityChangedHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * Base Application for dorvario apps
 *
 */
public abstract class DorvarioCoreApplication extends Application
{
    private static final String LOG_TAG = DorvarioCoreApplication.class.getName(); 

    /**
     * These setters overwrite the public static defaults below; each app sets them before they are
     * read.
     */
    public static void setAppIdentifier(String _appIdentifier)
    {
        APP_IDENTIFIER = _appIdentifier;
    }

    public static void setAppVersion(String _appVersion)
    {
        APP_VERSION = _appVersion;
    }

    public static void setAppGametype(int _appGametype)
    {
        APP_GAMETYPE = _appGametype;
    }

    /** Our singleton app instance (set in onCreate) */
    private static DorvarioCoreApplication instance;

    // each application needs to set its own identifier
    public static String APP_IDENTIFIER = "dorvario_app_secret";
    public static String APP_VERSION = "1.0.0";
    public static int APP_GAMETYPE = 1;

    /**
     * to mark the current activity
     */
    private DorvarioCoreActivity currentActivity;

    /**
     * to expose access to the resources
     */
    private static Resources res;

    /**
     * Fair lock guarding the handler list and changes of the current activity.
     */
    private static Lock lock = new ReentrantLock(true);
    private static List<ActivityChangedHandler> handlers = new ArrayList<>();

    /*
     * (non-Javadoc)
     *
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(LOG_TAG, "Application " + getClass().getSimpleName() + " onCreate");

        // Until this runs, getAppContext and getRes return null, and getCurrentActivity and
        // setCurrentActivity throw.
        instance = this;
        res = getResources();
    }

    /**
     * Not called from onCreate; subclasses call it when they use Joda-Time.
     */
    protected void initJodaTime()
    {
        JodaTimeAndroid.init(this);
    }

    /**
     * Gets the app context which was set onCreate time.
     *
     * @return global app context
     */
    public static DorvarioCoreApplication getAppContext()
    {
        return instance;
    }

    /**
     * Provides access to the resources of the app
     *
     * @return resources
     */
    public static Resources getRes()
    {
        return res;
    }

    /**
     * Provides access to the current activity from the static app instance
     *
     * @return current activity for this app
     */
    public static DorvarioCoreActivity getCurrentActivity()
    {
        return getAppContext().getDorvarioActivity();
    }

    /**
     * Sets the current activity from the static app instance
     *
     * @param currentActivity current activity for this app
     */
    public static void setCurrentActivity(DorvarioCoreActivity currentActivity)
    {
        // Both names are read before the lock is taken; they are used only for the log line.
        String previous = getAppContext().getDorvarioActivity() != null ? getAppContext().getDorvarioActivity().getClass().getSimpleName() : "<unset>";
        String newVal = currentActivity != null ? currentActivity.getClass().getSimpleName() : "<unset>";
        lock.lock();
        // Handlers run before the field is updated, so during the callback getCurrentActivity
        // still returns the previous activity. They run under the lock, so handlers must not call
        // registerHandler: the lock is reentrant, and the add would change the list during this
        // loop.
        if (currentActivity == null)
        {
            fireNoCurrentActivityEvent();
        }
        else
        {
            fireSetCurrentActivityEvent(currentActivity);
        }
        getAppContext().setDorvarioActivity(currentActivity);
        lock.unlock();
        Log.d(LOG_TAG, "The current activity changed from " + previous + " to " + newVal);
    }

    /**
     * Checks if the given context is a visible {@link DorvarioCoreActivity}
     * @param context, which has to be an DorvarioCoreActivity
     * @return true if the activity is visible, false otherwise
     */
    public static boolean isActivityVisible(Context context)
    {
        // False for any context that is not an DorvarioCoreActivity, such as the application
        // context.
        return context != null && context instanceof DorvarioCoreActivity && ((DorvarioCoreActivity)context).isActivityVisible();
    }

    /**
     * Gets the current activity for this app.
     *
     * @return the app's current activity
     */
    public DorvarioCoreActivity getDorvarioActivity()
    {
        return this.currentActivity;
    }

    /**
     * Sets the current activity for this app
     *
     * @param currentActivity
     */
    public void setDorvarioActivity(DorvarioCoreActivity currentActivity)
    {
        this.currentActivity = currentActivity;
    }

    /**
     * registering a handler for {@link ActivityChangedHandler#onNoCurrentActivity()} and {@link ActivityChangedHandler#onSetCurrentActivity(android.app.Activity)} events
     * @param handler
     */
    public static void registerHandler(final ActivityChangedHandler handler)
    {
        // Takes the same lock as setCurrentActivity, so a registration waits until any firing in
        // progress has finished. Adding the same handler twice makes it run twice.
        lock.lock();
        handlers.add(handler);
        lock.unlock();
    }

    /**
     * fires the {@link ActivityChangedHandler#onNoCurrentActivity()} event of all registered handlers
     */
    private static void fireNoCurrentActivityEvent()
    {
        // Only called with the lock held, from setCurrentActivity.
        for(ActivityChangedHandler handler : handlers)
        {
            handler.onNoCurrentActivity();
        }
    }

    /**
     * fires the {@link ActivityChangedHandler#onSetCurrentActivity(android.app.Activity)} event of all registered handlers
     * @param activity
     */
    private static void fireSetCurrentActivityEvent(final Activity activity)
    {
        for(ActivityChangedHandler handler : handlers)
        {
            handler.onSetCurrentActivity(activity);
        }
    }
}
