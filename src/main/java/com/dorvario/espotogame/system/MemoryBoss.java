/*
 * A ComponentCallbacks2 that runs the given Runnable when the system reports
 * TRIM_MEMORY_UI_HIDDEN, meaning all of the app's UI has gone out of view. The static
 * isOpeningCamera flag suppresses that callback. onLowMemory is only logged and configuration
 * changes are ignored.
 */
package com.dorvario.espotogame.system;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.util.Log;

@TargetApi(14)
public class MemoryBoss implements ComponentCallbacks2 {

    private static final String LOG_TAG = MemoryBoss.class.getName();

    private Runnable runnable;

    /**
     * While true, a UI-hidden trim is not reported; whoever sets it must reset it afterwards.
     */
    public static boolean isOpeningCamera = false;

    public MemoryBoss(Runnable runnable){
        this.runnable = runnable;
    }

    @Override
    public void onTrimMemory(int level) {
        // Other trim levels are ignored, so only the UI-hidden signal triggers the Runnable.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                && !isOpeningCamera) {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {
        Log.e(LOG_TAG, "***** onLowMemory *****");
    }
}
