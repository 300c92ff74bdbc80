/*
 * Application base that installs MultiDex as soon as the base context is attached. On API 14 and
 * up it registers a MemoryBoss whose callback sets the static wasInBackground flag through
 * appWentBackground. The registration made in onCreate is removed in onTerminate under the same
 * API check.
 */
package com.dorvario.espotogame;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.dorvario.espotogame.system.MemoryBoss;
import com.dorvario.esptotcore.DorvarioCoreApplication;

public abstract class DorvarioGameApp extends DorvarioCoreApplication {

    /**
     * Set to true only in appWentBackground; this class never resets it, so code that reads it
     * must clear it itself.
     */
    public static boolean wasInBackground = false;
    private MemoryBoss mMemoryBoss;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after super.attachBaseContext and before onCreate, so classes from secondary
        // dex files can be loaded from onCreate onwards.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            mMemoryBoss = new MemoryBoss(new Runnable() {
                @Override
                public void run() {
                    appWentBackground();
                }
            });
            registerComponentCallbacks(mMemoryBoss);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            unregisterComponentCallbacks(mMemoryBoss);
        }
    }

    /**
     * Called from the MemoryBoss callback when the UI is hidden; an override that skips super
     * leaves wasInBackground unchanged.
     */
    protected void appWentBackground(){
        wasInBackground = true;
    }
}
