package com.caltelin.tabgame.preferences;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.ibeacon.IBeaconManager;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.util.ArrayList;

/**
 * Static access to the private "person-settings" file. It is opened on first use through the
 * current activity's application context.
 */
public class SettingsPreference {

    private static final String LOG_TAG = SettingsPreference.class.getName();

    private static PreferenceStorage pref;
    private static final String SETTING_PREFS = "person-settings";
    private static final String SELECTEDLANGUAGE = "selected-language";
    private static final String SELECTEDEVENTID = "eventID";
    private static final String LOGIN_TOKEN = "loginToken";
    private static final String LOGGEDINPLAYER = "playerID";
    private static final String BASEURL = "baseUrl";
    private static final String MAX_CHECKIN_RADIUS = "maxCheckinRadius";
    private static final String MAX_AUTO_CHECKIN_RADIUS = "maxAutoCheckinRadius";
    private static final String LAST_LOGOUT = "lastLogout";
    private static final String LAST_MESSAGE = "lastMessage";
    private static final String FILES_SUCCESSFULLY_DOWNLOADED = "file_download_Successfully";
    private static final String EVENT_DIRECTORY = "eventdir";
    private static final String APP_CRASHED = "appcrashed";
    private static final String LAST_ACTION_ONCREATE_TIME = "lastactiononcreatetime";
    private static final String CHAT_OPERATOR_TOKEN = "chatOperatorToken";
    private static final String TEST_TOKEN = "testToken";
    private static final String TEST_NAME = "testName";
    private static final String PRIVACY_POLICY_KEY = "PRIVACY_POLICY_KEY";

    public static boolean LANGUAGE_DE_IS_DT = false;

    public static final String FILES_BRANDING_ZIP = "branding_zip";
    public static final String FILES_OFFLINE_DATA_ZIP = "offline_data_zip";

    /**
     * If there is no current activity, it waits 100 ms and tries once more. If there is still
     * none, the second attempt throws NullPointerException from getApplicationContext.
     */
    private static PreferenceStorage getPref() {
        if (pref == null) {
            try {
                if (ActivityUtil.getCurrentActivity() == null) {
                    throw new IllegalStateException();
                }
                pref = new PreferenceStorage(ActivityUtil.getCurrentActivity(), SETTING_PREFS, true, true);
            } catch (IllegalStateException e) {
                Log.i(LOG_TAG, "Retry after 100 ms", e);
                try {
                    // Blocks the calling thread, including the main thread when called from there.
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    Log.e(LOG_TAG, "", e1);
                }
                pref = new PreferenceStorage(ActivityUtil.getCurrentActivity(), SETTING_PREFS, true, true);
            }
        }
        return pref;
    }

    /**
     * ID of the selected event
     *
     * @return The stored event ID, 0 if none was stored
     */
    public static Integer getSelectedEvent() {
        return getPref().readValue(SELECTEDEVENTID, 0);
    }

    public static void storeSelectedEventID(Integer eventID) {
        // A null eventID throws NullPointerException on unboxing.
        getPref().write(SELECTEDEVENTID, eventID.intValue());
    }

    /**
     * @return The currently selected language
     */
    public static String getSelectedLanguage() {
        return getPref().readValue(SELECTEDLANGUAGE, "");
    }

    public static void storeSelectedLanguage(String language) {
        getPref().write(SELECTEDLANGUAGE, language);
    }

    /**
     * This returns the login-token from the preferences. If that token is null, then it tries to return test token, otherwise null
     *
     * @return The currently stored token
     */
    public static String getToken() {
        // Both keys are read every time. The test token is returned only when no login token is
        // stored; an empty login token is still returned.
        String token = getPref().readValue(LOGIN_TOKEN, null);
        String testToken = getPref().readValue(TEST_TOKEN, null);
        //Fall back to the testToken. This might be null as well
        return token == null ? testToken : token;
    }

    /**
     * This deletes the token from the Preference storage
     */
    public static void deleteToken() {
        getPref().remove(LOGIN_TOKEN);
    }

    /**
     * Sets the given token into the storage. This may override the test token
     *
     * @param token
     */
    public static void storeToken(String token) {
        // Passing null removes the login key, so getToken falls back to the test token.
        getPref().write(LOGIN_TOKEN, token);
    }

    /**
     * Returns the stored test token, may return null
     */
    public static String getTestToken() {
        return getPref().readValue(TEST_TOKEN, null);
    }

    /**
     * Get the test token only, when no user is logged in
     */
    public static String getCurrentToken() {
        // isLoggedIn goes through getToken, so a stored test token alone also counts as logged in.
        // This branch is reached only when both tokens are missing or the login token is "".
        if (!isLoggedIn()) {
            return getTestToken();
        } else {
            return getToken();
        }
    }

    /**
     * Returns the stored test name, may return null
     */
    public static String getTestName() {
        return getPref().readValue(TEST_NAME, null);
    }

    /**
     * This deletes the test token from the Preference storage
     */
    public static void deleteTestToken() {
        getPref().remove(TEST_TOKEN);
    }

    /**
     * This deletes the test name from the Preference storage
     */
    public static void deleteTestName() {
        getPref().remove(TEST_NAME);
    }

    /**
     * Sets the given test token into the storage.
     *
     * @param testToken
     */
    public static void storeTestToken(String testToken) {
        getPref().write(TEST_TOKEN, testToken);
    }

    /**
     * Sets the given test name into the storage.
     *
     * @param testName
     */
    public static void storeTestName(String testName) {
        getPref().write(TEST_NAME, testName);
    }

    /**
     * PlayerID of the logged in player
     *
     * @return may return null
     */
    public static String getPlayerID() {
        return getPref().readValue(LOGGEDINPLAYER, null);
    }

    public static void storePlayerID(String playerID) {
        getPref().write(LOGGEDINPLAYER, playerID);
    }

    /**
     * Returns the key name "baseUrl", not a stored value.
     */
    public static String getBaseurl() {
        return BASEURL;
    }

    public static float getMaxCheckinRadius() {
        // 80 until a value has been stored. getMaxAutoCheckinRadius defaults to 50.
        return getPref().readValue(MAX_CHECKIN_RADIUS, Constants.DEFAULT_MAX_CHECKIN_RADIUS);
    }

    public static void storeMaxCheckinRadius(float maxCheckinRadius) {
        getPref().write(MAX_CHECKIN_RADIUS, maxCheckinRadius);
    }

    public static float getMaxAutoCheckinRadius() {
        return getPref().readValue(MAX_AUTO_CHECKIN_RADIUS, Constants.DEFAULT_MAX_AUTO_CHECKIN_RADIUS);
    }

    public static void storeMaxAutoCheckinRadius(float maxAutoCheckinRadius) {
        getPref().write(MAX_AUTO_CHECKIN_RADIUS, maxAutoCheckinRadius);
    }

    public static long getLastOpcallTime() {
        // Stored under the LAST_LOGOUT key; 0 when never stored.
        return getPref().readValue(LAST_LOGOUT, 0L);
    }

    public static void storeLastOpcallTime(long lastLogout) {
        getPref().write(LAST_LOGOUT, lastLogout);
    }

    public static long getLastMessageTime() {
        return getPref().readValue(LAST_MESSAGE, 0L);
    }

    public static void storeLastMessageTime(long lastMessageTime) {
        getPref().write(LAST_MESSAGE, lastMessageTime);
    }


    /**
     * Stores the download-success marker for the files of the given key
     *
     * @param key e.g. FILES_BRANDING_ZIP or FILES_OFFLINE_DATA_ZIP
     */
    public static void setFilesDownloadCorrect(String key, boolean bol) {
        // The key is the prefix plus the file key, e.g. "file_download_Successfully_branding_zip".
        getPref().write(FILES_SUCCESSFULLY_DOWNLOADED + "_" + key, bol);
    }

    /**
     * checks if files were downloaded correct
     *
     * @return true if there is no error while download the files
     */
    public static boolean filesDownloadCorrect(String key) {
        return getPref().readValue(FILES_SUCCESSFULLY_DOWNLOADED + "_" + key, false);
    }

    /**
     * checks if files were downloaded correct
     *
     * @return true if there is no error while download the files
     */
    public static boolean filesDownloadCorrect() {
        // Both the branding and the offline-data markers must be true.
        return filesDownloadCorrect(FILES_BRANDING_ZIP) && filesDownloadCorrect(FILES_OFFLINE_DATA_ZIP);
    }

    /**
     * checks if the offline data was downloaded correct
     *
     * @return true if there is no error while download the files
     */
    public static boolean offlineDataDownloadCorrect(Activity activity) {
        ArrayList questList = QuestListPreference.getInstance().getQuestList();
        Log.d(LOG_TAG, "---listLength: " + questList.size());
        // Without offline mode, only the branding zip counts. With offline mode but no automatic
        // download, the result is always true.
        if (!EventPreference.getInstance().isOfflineModeAvailable(activity)) {
            return filesDownloadCorrect(FILES_BRANDING_ZIP);
        } else if (EventPreference.getInstance().isDownloadingOfflineDataAutomatically(activity)) {
            // The middle term reduces to "logged in and (player info or person response is null)".
            // The result is true when both zips are marked, that term is false, and the quest list
            // is not empty.
            return !(!filesDownloadCorrect()
                    || ((!isLoggedIn() || PlayerInfoPreference.getInstance().getProfilResponse(activity) == null || PersonPreference.getInstance().getPersonResponse(activity) == null) && isLoggedIn())
                    || QuestListPreference.getInstance().getQuestList().isEmpty());
        }
        return true;
    }

    /**
     * This deletes all event based data
     *
     * @param context
     */
    public static void clearEventBasedData(Context context) {
        // Tokens, person data and stored settings are kept; clearUserBasedData handles the user
        // side.
        WebSocketMaster.getInstance().clearMapping();
        WSClientQueuePreference.getInstance().clear(context);
        EventPreference.getInstance().clear(context);
        IBeaconManager.getInstance(context).clear();
        clearGameLogs();
        PlayerInfoPreference.getInstance().clear(context);
        QuestListPreference.getInstance().clear(context);
        ClientQueuePreference.getInstance().clear(context);
        TGWaypointList.getInstance().removeAll();

    }

    /**
     * This deletes the game-log array stored in the GameLogPreference
     */
    public static void clearGameLogs() {
        GameLogPreference.getInstance().clear();
    }

    /**
     * This deletes all user based data, can be used, when a user logs out
     *
     * @param context
     */
    public static void clearUserBasedData(Context context) {
        // Only the login token is deleted. A stored test token stays, so getToken and isLoggedIn
        // can still report a token.
        PlayerInfoPreference.getInstance().clear(context);
        PersonPreference.getInstance().clear(context);
        deleteToken();
    }

    public static void setEventDirectory(String dir) {
        getPref().write(EVENT_DIRECTORY, dir);
    }

    public static String getEventDirectory() {
        return getPref().readValue(EVENT_DIRECTORY, "");
    }

    public static boolean isLoggedIn() {
        // Non-null and non-empty. getToken reads storage on each of the two calls.
        return (getToken() != null && getToken().length() > 0);
    }

    public static boolean getAppCrashed() {
        return getPref().readValue(APP_CRASHED, false);
    }

    public static void setAppCrashed(boolean appCrashed) {
        getPref().write(APP_CRASHED, appCrashed);
    }

    public static long getLastOnCreateActionTime() {
        return getPref().readValue(LAST_ACTION_ONCREATE_TIME, 0L);
    }

    public static void setLastOnCreateActionTime(long lastActionOnCreateTime) {
        getPref().write(LAST_ACTION_ONCREATE_TIME, lastActionOnCreateTime);
    }

    public static void storeOperatorChatToken(String chatOperatorToken) {
        getPref().write(CHAT_OPERATOR_TOKEN, chatOperatorToken);
    }

    public static String getOperatorChatToken() {
        return getPref().readValue(CHAT_OPERATOR_TOKEN, "");
    }

    public static void setPrivacyPolicyKey() {
        // Stores 1; getPrivacyPolicyKey returns 0 until this has run.
        getPref().write(PRIVACY_POLICY_KEY, Constants.PRIVACY_POLICY_CURRENT);
    }

    public static int getPrivacyPolicyKey() {
        return getPref().readValue(PRIVACY_POLICY_KEY, 0);
    }

}
