package com.caltelin.tabgame;

import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.dorvario.espotogame.DorvarioGameApp;
import com.caltelin.tabgame.gps.DorvarioService;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.MyObjectBox;
import com.caltelin.tabgame.model.QuestDB;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.websockets.WebSocketMaster;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import io.objectbox.Box;
import io.objectbox.BoxStore;

/**
 * Main app class. Used to provide database functionality.
 * Initializes the JodaTime library. Sets app identifier and version.
 */
public class TabtourApp extends DorvarioGameApp {

    /**
     * A single ObjectBox store for the process, built in onCreate. The static box accessors reach
     * it through the application context.
     */
    private BoxStore boxStore;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before classes from secondary dex files are loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set app identifier, version and game type
        setAppIdentifier(getString(R.string.target_app_identifier));
        setAppVersion(Util.getAppVersion(this));
        setAppGametype(1);

        // Initialize database
        initDB();

        // Initialize JodaTime
        initJodaTime();

        // Reset the time of the last event update
        EventPreference.getInstance().setCurrentTimeMillisForEventUpdate(getApplicationContext(), 0);

        // Launch Ixtanix SDK.
        // We need for this: the key, and the path for the AR content.
        startSDK(this);
    }

    /**
     * Stops Dorvario location service on app termination
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        stopService(new Intent (this, DorvarioService.class));
    }


    @Override
    protected void appWentBackground() {
        super.appWentBackground();
        // Sends an online message with both flags false whenever the app moves to the background.
        WebSocketMaster.getInstance().sendOnlineMessage(false, false);
    }


    private void initDB() {
        boxStore = MyObjectBox.builder().androidContext(this).build();
        boxStore.boxFor(QuestDB.class);
    }

    /**
     * Requires getAppContext() to return this TabtourApp, or the cast fails. It returns null
     * before initDB has run.
     */
    private static BoxStore getBoxStore() {
        return ((TabtourApp) getAppContext()).getDorvarioBoxStore();
    }

    private BoxStore getDorvarioBoxStore() {
        return boxStore;
    }
    //DB Access
    public static Box<WaypointDB> getWaypointBox() {
        return getBoxStore().boxFor(WaypointDB.class);
    }
    //DB Access
    public static Box<QuestDB> getQuestBox() {
        return getBoxStore().boxFor(QuestDB.class);
    }
    //DB Access
    public static Box<GameLog> getGameLogBox() {
        return getBoxStore().boxFor(GameLog.class);
    }

    /**
     * AR content is stored under "arcontent" in the app's internal files directory.
     */
    static void startSDK(Context context) {
        VDARSDKController sdkController = VDARSDKController.getInstance();

        // Check that the SDK has only been started once
        if(sdkController != null) return;

        VDARSDKController.startSDK(
                context,
                context.getApplicationContext().getFilesDir().getAbsolutePath()+"/arcontent",
                context.getString(R.string.ixtanix_ar_key));
    }
}
