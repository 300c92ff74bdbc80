/*
 * Keeps the app's one in-memory waypoint list and fills it from the server, page by page or in one
 * response, through WaypointJsonClient. Each response is first merged with progress from waypoints
 * still in the offline client queue, then saved to QuestListPreference and handed to
 * initQuestList. initQuestList dedups the waypoints by id into backupList, writes gamelogs for
 * active waypoints and rebuilds the visible list. That visible list is built by sorting by number,
 * running the route and multi rules in filterList, re-sorting by the user's column and splitting
 * hidden waypoints off. Sorting state, the forced-reload flag and the singleton are static and
 * shared by every caller. After each init, the AR models in the VDAR SDK are synced to the AR ids
 * of backupList.
 */
package com.caltelin.tabgame.model.lists;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.AbstractServiceActivity;
import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.client.WaypointJsonClient;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.SortingColumns;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointDosenType;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback;
import com.caltelin.tabgame.preferences.ClientQueuePreference;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.GameLogPreference;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.QuestListResponse;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.ixtanix.android.vdarsdk.VDARContext;
import com.ixtanix.android.vdarsdk.VDARRemoteController;
import com.ixtanix.android.vdarsdk.VDARSDKController;
import com.ixtanix.android.vdarsdk.jni.ContextController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Singleton holding three lists: backupList (every fetched waypoint), list (filtered and visible)
 * and hiddenElementsList (filtered but hidden). Static fields such as sorting flags, isToUpdate
 * and INSTANCE are not part of Java serialization, so only the instance lists and page travel with
 * a serialized object.
 */
public class TGWaypointList implements Serializable {

    private final static String LOG_TAG = TGWaypointList.class.getName();
    private static final long serialVersionUID = 1879272183587605971L;

    /**
     * Sort direction per column, all starting at true. switchSorting toggles the flag of a column
     * when that column is selected twice, and isDescending reports the flag of the current column.
     */
    private static boolean descDistance = true;
    private static boolean descNumber = true;
    private static boolean descName = true;
    private static boolean descIcons = true;
    private static boolean descPoints = true;
    /**
     * When true, retrieveWaypointList ignores the requested LoadingBehavior and reloads from the
     * first page. updateNextTime sets it, and initQuestList clears it after a non-empty list has
     * been merged.
     */
    private static boolean isToUpdate = false;
    /**
     * Current sort column; refreshList temporarily swaps it for number and then restores it.
     */
    private static SortingColumns sortingColumns = SortingColumns.number;
    private static TGWaypointList INSTANCE;
    /**
     * Visible waypoints in the user's sort order, after filterList and with hidden entries moved
     * out.
     */
    private ArrayList<WaypointDB> list = new ArrayList<>();
    /**
     * All fetched waypoints with unique ids; filterList reads it, and next-waypoint lookups in
     * updateWaypointList search it.
     */
    private List<WaypointDB> backupList = new ArrayList<>();
    /**
     * Reassigned, not cleared, each time addAllToWaypointList runs.
     */
    private ArrayList<WaypointDB> hiddenElementsList = new ArrayList<>();
    /**
     * Number of the last requested page. retrieveNewWaypointPage increments it before requesting,
     * error paths decrement it, and a new list resets it to 0. For example, LoadNewList sets 0,
     * the request asks for page 1, and onSuccess takes the replace branch because page <= 1.
     */
    private int page = 0;
    /**
     * Reference point for isDistanceChangeSignificant; it is set from the first non-null location
     * passed in.
     */
    private Location oldLocation = null;

    /**
     * Private so that getInstance is the only way to obtain the shared list.
     */
    private TGWaypointList() {

    }

    public static TGWaypointList getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TGWaypointList();
        }
        return INSTANCE;
    }

    /**
     * Same as the full overload with no callback and doRequest true.
     */
    public static synchronized void retrieveWaypointList(final LoadingBehavior type, final Activity activity) {
        retrieveWaypointList(type, null, activity);
    }

    public static synchronized void retrieveWaypointList(final LoadingBehavior type, final IWaypointResponseCallback callback, final Activity activity) {
        retrieveWaypointList(type, callback, activity, true);
    }

    /**
     * The doRequest flag is passed through unchanged to the WaypointJsonClient constructor.
     */
    public static synchronized void retrieveWaypointList(final LoadingBehavior type, final IWaypointResponseCallback callback, final Activity activity, final boolean doRequest) {
        if (hasToBeUpdated()) {
            retrieveNewWaypointListFromServer(callback, activity, doRequest);
        } else {
            // A LoadingBehavior value not handled below does nothing and invokes no callback.
            switch (type) {
                case LoadListIfEmpty:
                    retrieveWaypointListFromServerIfEmpty(callback, activity, doRequest);
                    break;
                case LoadNewList:
                    retrieveNewWaypointListFromServer(callback, activity, doRequest);
                    break;
                case LoadNextPage:
                    retrieveNewWaypointPage(callback, activity, doRequest);
                    break;
            }
        }
    }

    /**
     * Checks backupList rather than the visible list. If anything was fetched, the callback gets
     * the current instance at once and no request is made.
     */
    private static synchronized void retrieveWaypointListFromServerIfEmpty(IWaypointResponseCallback callback, Activity callingActivity, boolean doRequest) {

        List<WaypointDB> list = getInstance().getBackupList();
        if (list == null || list.isEmpty()) {

            retrieveNewWaypointListFromServer(callback, callingActivity, doRequest);
        } else {
            if (callback != null) {
                callback.onWaypointListRetrieved(getInstance());
            }
        }
    }

    /**
     * Incrementing before the request means the first call after a reset asks for page 1. If the
     * request fails, the handler rolls the increment back.
     */
    private static synchronized void retrieveNewWaypointPage(final IWaypointResponseCallback callback, final Activity activity, boolean doRequest) {
        getInstance().page++;

        // Snapshot of the offline queue, taken before the request, so every handler callback
        // compares against the same queue.
        final ArrayList actualQueue = ClientQueuePreference.getInstance().get(activity);

        AbstractResponseHandler<QuestListResponse> responseHandler = new AbstractResponseHandler<QuestListResponse>(activity) {
            @Override
            public void onSuccess(QuestListResponse response) throws ResponseHandlerException {
                // Runs for each page. Flags and the stored list are either replaced (first page)
                // or extended (later pages) before initQuestList merges the page into memory.
                ArrayList<WaypointDB> list = response.getwaypointList();
                // Waypoints still in the offline client queue take their status, tries and
                // check-in from the stored gamelog, on every page. This must happen before
                // GameLogPreference is cleared, or the queued progress is lost.
                for (WaypointDB wp : list) {
                    if (ClientQueuePreference.getInstance().containsWaypoint(actualQueue, wp)) {
                        updateWaypointWithGamelog(wp);
                    }
                }
                // The first page replaces all stored state.
                if (getInstance().page <= 1) {
                    // Gültiger WP-Inhalt bei Page 1
                    QuestListPreference.getInstance().clear(activity);
                    // Also taken when page is 0, which happens on the non-paged request below
                    // where page is reset to 0 before sending.
                    QuestListPreference.getInstance().saveWaypointList(list);
                    QuestListPreference.getInstance().setHavingQr(activity, response.isHavingQr());
                    QuestListPreference.getInstance().setHavingAr(activity, response.isHavingAr());
                    QuestListPreference.getInstance().setHavingPw(activity, response.isHavingPw());
                    // Stored gamelogs are dropped only after the queue merge above has read them.
                    // initQuestList then recreates entries for active waypoints through
                    // updateGamelogs.
                    GameLogPreference.getInstance().clear();
                    // Empties the visible list and backupList. This is needed because
                    // initQuestList's dedup skips ids already present, so without it fresh copies
                    // of known waypoints would be ignored and the old objects kept.
                    getInstance().removeAll();
                } else {
                    QuestListPreference.getInstance().saveWaypointList(list);
                    // For later pages the flags are OR-ed with the stored value, so a flag that is
                    // true on any page stays true. For example, page 1 has QR and page 2 has none:
                    // the flag stays true.
                    QuestListPreference.getInstance().setHavingQr(activity, response.isHavingQr() || QuestListPreference.getInstance().getHavingQr(activity));
                    QuestListPreference.getInstance().setHavingAr(activity, response.isHavingAr() || QuestListPreference.getInstance().getHavingAr(activity));
                    QuestListPreference.getInstance().setHavingPw(activity, (response.isHavingPw() || QuestListPreference.getInstance().getHavingPw(activity)) ? true : false);
                }
                // Base URL, server URL and the update timestamp are written on every successful
                // page, not only the first.
                QuestListPreference.getInstance().setBaseUrl(activity, response.getBaseUrl());
                QuestListPreference.getInstance().setServerUrl(activity, response.getServerUrl());

                QuestListPreference.getInstance().updateCurrentTimeMillisForUpdate(activity);
                initQuestList(activity, list, callback);
            }

            @Override
            public void onAfterError(ErrorResponse response) {
                // Rolls the page back so the next LoadNextPage asks for the same page again. For
                // example, page 2 fails, page returns to 1, and the next call increments it to 2.
                getInstance().page--;
                if (callback != null) {
                    callback.errorRetrievingWaypointList(response);
                }
            }

            @Override
            public void onOffline(OfflineClientException exception, ServerUrlMapper.UseCase usecase) {
                // After the base handling, falls back to the stored list instead of reporting an
                // error to the callback.
                super.onOffline(exception, usecase);
                onPostServerError();
            }

            @Override
            public void onException(DorvarioException exception, ServerUrlMapper.UseCase usecase) {
                super.onException(exception, usecase);
                onPostServerError();
            }

            // Fallback for offline and exception cases: rolls the page back, rebuilds from the
            // stored quest list with the same queue merge, and reports success through
            // initQuestList. Entries whose ids are already in memory are skipped by the dedup
            // there.
            private void onPostServerError() {
                getInstance().page--;
                ArrayList<WaypointDB> list = QuestListPreference.getInstance().getQuestList();
                for (WaypointDB wp : list) {
                    if (ClientQueuePreference.getInstance().containsWaypoint(actualQueue, wp)) {
                        updateWaypointWithGamelog(wp);
                    }
                }
                initQuestList(activity, list, callback);
            }

            // Copies offline progress onto a fetched waypoint. The check-in time is copied even
            // when it is 0, but checkedIn is only set for a positive time. Status and tries are
            // overwritten whenever a gamelog exists for the id.
            private void updateWaypointWithGamelog(WaypointDB wp) {
                if (wp == null) {
                    return;
                }
                GameLog offlineGamelog = GameLogPreference.getInstance().getGamelogById(wp.getWaypointId());
                if (offlineGamelog != null) {
                    if (offlineGamelog.getCheckin() != null) {
                        wp.setQuestCheckinTime(offlineGamelog.getCheckin().getTime());
                        if (offlineGamelog.getCheckin().getTime() > 0) {
                            wp.setCheckedIn(true);
                        }
                    }
                    wp.setStatus(offlineGamelog.getStatus());
                    wp.setTries(offlineGamelog.getTriesLeft());
                }
            }
        };

        // Location is sent only when the activity can supply one; for any other activity the
        // client gets null.
        Location currentLocation = null;

        if (activity instanceof AbstractServiceActivity) {
            currentLocation = ((AbstractServiceActivity) activity).getCurrentLocation();
        }

        WaypointJsonClient client = new WaypointJsonClient(currentLocation, doRequest);

        // Paging applies only to the selected main event when it is not set to load all waypoints.
        // Otherwise page is reset to 0 and the whole list comes in one response, which onSuccess
        // treats as the first page.
        if (EventPreference.getInstance().isSelectedEventMainEvent(ActivityUtil.getCurrentActivity())
                && !EventPreference.getInstance().shouldLoadAllWP(ActivityUtil.getCurrentActivity())) {
            client.requestWaypointList(TGWaypointList.getInstance().page, true, responseHandler);
        } else {
            getInstance().page = 0;
            client.requestWaypointList(null, false, responseHandler);
        }
    }

    /**
     * Collects every non-empty AR remote id and quest AR solution id from backupList. Duplicate
     * ids are not removed before the sync.
     */
    private static void loadARContent(final MyEvent callback) {
        ArrayList<String> arContextIds = new ArrayList<>();
        List<WaypointDB> wsList = getInstance().getBackupList();
        for (WaypointDB remoteWp : wsList) {
            if (remoteWp != null) {
                if (!remoteWp.getArRemoteId().isEmpty()) {
                    arContextIds.add(remoteWp.getArRemoteId());
                }
                if (remoteWp.getQuest() != null && !remoteWp.getQuest().getArSolutionId().isEmpty()) {
                    arContextIds.add(remoteWp.getQuest().getArSolutionId());
                }
            }
        }
        loadARContent(arContextIds, callback);
    }

    /**
     * With no ids the callback fires at once. Otherwise one asynchronous fetch per id is queued to
     * run after the SDK finishes loading, and the callback fires after the last fetch completes.
     */
    private static void loadARContent(final ArrayList<String> remoteIds, final MyEvent callback) {
        if (remoteIds == null || remoteIds.isEmpty()) {
            if (callback != null) {
                callback.call();
            }
        } else {
            VDARSDKController.getInstance().addNewAfterLoadingTask(new Runnable() {

                @Override
                public void run() {

                    Log.d(LOG_TAG, "Starting ARModels sync");

                    // A one-element array so the anonymous observers can share and decrement one
                    // counter. For example, 3 ids start it at 3, and the third completed update
                    // brings it to 0.
                    final int[] count = new int[]{remoteIds.size()};

                    for (String id : remoteIds) {
                        VDARRemoteController.getInstance().fetchRemoteModelAsynchronously(id, new Observer() {

                            @Override
                            public void update(Observable observable, Object data) {
                                VDARRemoteController.ObserverUpdateInfo updateInfo = (VDARRemoteController.ObserverUpdateInfo) data;

                                // Updates that are not completed leave the counter unchanged; only
                                // completed ones count toward the total.
                                if (updateInfo.isCompleted()) {
                                    count[0]--;

                                    ArrayList<String> ids = updateInfo.getFetchedContexts();

                                    for (String id : ids) {
                                        VDARContext vdc = VDARSDKController.getInstance().getContext(id);
                                        Log.d(LOG_TAG, "fetchedARModel: " + vdc.getImageHiResURL());
                                    }
                                    Log.d(LOG_TAG, "currentARModelsInARDB: " + VDARSDKController.getInstance().getNbModelsInDB());

                                    // Runs once, on the last completion, so old contexts are
                                    // removed only after every current id has been fetched.
                                    if (count[0] == 0) {
                                        removeOldARContent(remoteIds);
                                        Log.d(LOG_TAG, "updated_currentARModelsInARDB: " + VDARSDKController.getInstance().getNbModelsInDB());
                                        if (callback != null) {
                                            callback.call();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Reads the visible and hidden lists rather than backupList, so waypoints dropped by
     * filterList give no ids.
     */
    public static ArrayList<String> getARCheckInIds() {
        ArrayList<String> ids = new ArrayList<>();

        for (WaypointDB waypoint : getInstance().getWaypointList()) {
            if (waypoint != null && !waypoint.getArRemoteId().isEmpty()) {
                ids.add(waypoint.getArRemoteId());
            }
        }

        for (WaypointDB waypoint : getInstance().getHiddenWaypointList()) {
            if (waypoint != null && !waypoint.getArRemoteId().isEmpty()) {
                ids.add(waypoint.getArRemoteId());
            }
        }

        return ids;
    }

    /**
     * Removes every SDK context whose id is not among the ids just synced, so the AR database ends
     * up matching the current waypoints.
     */
    private static void removeOldARContent(ArrayList<String> currentARContent) {

        ArrayList<String> allARContent = VDARSDKController.getInstance().getAllContextIDs();
        allARContent.removeAll(currentARContent);

        Log.d(LOG_TAG, "removeOldARContent, old ARModels: " + allARContent);

        for (String id : allARContent) {
            ContextController.getInstance().removeContext(id);
        }
    }

    /**
     * A null or empty list leaves all state and isToUpdate unchanged, but the callback still
     * receives the instance. Otherwise this writes gamelogs, merges into backupList, rebuilds the
     * visible list, starts the AR sync, clears the reload flag and notifies the callback.
     */
    private static void initQuestList(final Activity activity, ArrayList<WaypointDB> list, final IWaypointResponseCallback callback) {
        if (list == null || list.size() < 1) {
            if (callback != null) {
                callback.onWaypointListRetrieved(getInstance());
            }
            return;
        }

        updateGamelogs(list);

        List<WaypointDB> initList = new LinkedList<>();
        initList.addAll(list);
        getInstance().addAllToBackupList(initList);

        if (initList.size() < 1) {
            getInstance().page--;
        }

        getInstance().refreshList();

        // Runs without a callback, so the callback below can fire before the AR models finish
        // syncing.
        loadARContent(null);

        // Clears the forced reload, so later LoadListIfEmpty calls can use the in-memory list
        // again.
        updateNextTime(false);

        if (callback != null) {
            callback.onWaypointListRetrieved(getInstance());
        }
    }

    /**
     * Only waypoints that are active and have a positive number of tries get a gamelog; each one
     * is created or updated and tagged with the selected event.
     */
    private static void updateGamelogs(ArrayList<WaypointDB> waypointList) {
        if (waypointList == null) {
            return;
        }
        for (WaypointDB wp : waypointList) {
            if (wp == null || wp.getStatus() == null || !wp.getStatus().equals(WaypointStatus.aktiv) || wp.getTries() == null || wp.getTries() <= 0) {
                // TODO Alle aktiven Gamelogs werden jetzt mit neuen Daten eingelesen. Unter Umständen muss das weiter eingeschränkt werden
                continue;
            }
            GameLog gamelog = GameLogPreference.getInstance().getGamelogOfWaypointOrCreateANewEntry(wp);
            gamelog.setWaypointId(wp.getWaypointId());
            gamelog.setStatus(wp.getStatus());
            gamelog.setTriesLeft(wp.getTries());
            gamelog.setPoints(wp.getPoints());
            gamelog.setCheckin(wp.getQuestCheckinTimeDate());
            gamelog.setEvent(SettingsPreference.getSelectedEvent());
            GameLogPreference.getInstance().saveGamelog(gamelog);
        }
    }

    /**
     * filterList walks the waypoints in sequence, so backupList is first sorted by number,
     * descending, and filtered. The user's column and direction are then restored and both lists
     * are re-sorted. For example, with name ascending selected, the code sorts by number, filters,
     * switches back to name and sorts again.
     */
    private void refreshList() {
        Log.v(LOG_TAG, "refreshList");

        SortingColumns tmpSortingColumns = getSortingColumn();
        boolean tmpDescNumber = descNumber;

        sortingColumns = SortingColumns.number;
        descNumber = true;
        Collections.sort(getInstance().getBackupList());
        List<WaypointDB> filteredFullList = getInstance().filterList(getInstance().getBackupList());

        sortingColumns = tmpSortingColumns;
        descNumber = tmpDescNumber;
        Collections.sort(getInstance().getBackupList());

        Collections.sort(filteredFullList);

        // Clearing first is required because addAllToWaypointList skips ids already present, so
        // the new filtered set fully replaces the old one.
        getInstance().removeAllFromWaypointList();
        getInstance().addAllToWaypointList(filteredFullList);
        // Its entries have already been copied into the visible list, so clearing the temporary
        // list does not affect it.
        filteredFullList.clear();
    }

    /**
     * Replaces the matching entry in the visible list and backupList, each found with
     * List.indexOf, and always persists the waypoint. It returns true only when the waypoint was
     * found in both lists, so hidden or filtered-out waypoints give false.
     */
    private boolean updateWaypoint(WaypointDB wp) {
        if (wp == null) {
            return false;
        }
        // Waypoint-Liste Updaten
        Integer waypointIndex = getInstance().getIndexOfWaypoint(list, wp);
        if (waypointIndex != null) {
            getInstance().getWaypointList().set(waypointIndex, wp);
        }

        // Backup-Liste Updaten
        Integer backupIndex = getInstance().getIndexOfWaypoint(backupList, wp);
        if (backupIndex != null) {
            getInstance().getBackupList().set(backupIndex, wp);
        }
        QuestListPreference.getInstance().updateWaypoint(wp);

        return (waypointIndex != null && backupIndex != null);
    }

    /**
     * After a successful update, unlocks the waypoint named by nextAvailable, looked up by id in
     * backupList. A positive id that is not the waypoint's own is required. The list is refreshed
     * in every case, even for a null waypoint.
     */
    public static void updateWaypointList(WaypointDB waypoint) {
        if (waypoint != null) {
            if (getInstance().updateWaypoint(waypoint)) {
                if (waypoint.getNextAvailable() != null && waypoint.getNextAvailable() > 0 && !waypoint.getNextAvailable().equals(waypoint.getWaypointId())) {
                    Integer nextWaypointIndex = getInstance().getIndexOfWaypointId(getInstance().getBackupList(), waypoint.getNextAvailable());
                    if (nextWaypointIndex != null) {
                        WaypointDB nextWaypoint = getInstance().getBackupList().get(nextWaypointIndex);
                        // A mandatory next waypoint becomes active only once this one is solved
                        // (geloest). A non-mandatory one becomes active whenever it is inactive,
                        // whatever this waypoint's status.
                        if (nextWaypoint.getMuss()) {
                            if (waypoint.getStatus() == WaypointStatus.geloest) {
                                nextWaypoint.setStatus(WaypointStatus.aktiv);
                            }
                        } else {
                            if (nextWaypoint.getStatus() == WaypointStatus.inaktiv) {
                                nextWaypoint.setStatus(WaypointStatus.aktiv);
                            }
                        }
                        // The status was already changed on the shared object; this call persists
                        // it.
                        getInstance().updateWaypoint(nextWaypoint);
                    }
                }
            }
        }

        getInstance().refreshList();
    }


    /**
     * Resetting to 0 makes the page request ask for page 1 and replace all stored state.
     */
    private static synchronized void retrieveNewWaypointListFromServer(IWaypointResponseCallback callback, Activity callingActivity, boolean doRequest) {

        getInstance().page = 0;
        retrieveNewWaypointPage(callback, callingActivity, doRequest);
    }

    /**
     * Choosing the current column again flips its direction, while choosing a new column keeps
     * that column's stored direction. For example, with number descending, choosing number sorts
     * ascending; choosing name then leaves descName unchanged.
     */
    public void sortWaypointListBy(SortingColumns columns) {
        if (sortingColumns == columns) {
            switchSorting(columns);
        }
        sortingColumns = columns;
        Collections.sort(list);
        Collections.sort(backupList);
    }

    private static boolean hasToBeUpdated() {

        return isToUpdate;
    }

    /**
     * Passing true forces the next retrieveWaypointList call to reload from the first page.
     */
    public static void updateNextTime(boolean isToUpdate) {
        TGWaypointList.isToUpdate = isToUpdate;
    }

    public static SortingColumns getSortingColumn() {
        return sortingColumns;
    }

    /**
     * Restores the defaults: every direction descending and the number column.
     */
    public static void resetSortingColumn() {
        descNumber = true;
        descPoints = true;
        descName = true;
        descDistance = true;
        descIcons = true;
        sortingColumns = SortingColumns.number;
    }

    /**
     * For the main event the default column is distance, unless GPS is disabled.
     */
    public static void resetSortingColumnForMainEvent() {
        resetSortingColumn();

        if (!EventPreference.getInstance().isGPSDisabled()) {
            sortingColumns = SortingColumns.distance;
        }
    }

    private void switchSorting(SortingColumns columnToSort) {
        switch (columnToSort) {
            case name:
                descName = !descName;
                break;
            case number:
                descNumber = !descNumber;
                break;
            case distance:
                descDistance = !descDistance;
                break;
            case points:
                descPoints = !descPoints;
                break;
            case icon:
                descIcons = !descIcons;
                break;

        }
    }

    /**
     * Any column not listed below is reported as descending.
     */
    public static boolean isDescending() {

        switch (sortingColumns) {
            case name:
                return descName;
            case number:
                return descNumber;
            case distance:
                return descDistance;
            case points:
                return descPoints;
            case icon:
                return descIcons;
            default:
                return true;
        }
    }

    public ArrayList<WaypointDB> getWaypointList() {
        return list;
    }

    public ArrayList<WaypointDB> getHiddenWaypointList() {
        return hiddenElementsList;
    }

    private List<WaypointDB> getBackupList() {
        return backupList;
    }

    /**
     * Searches only the visible list; hidden waypoints need getHiddenWaypointById.
     */
    public WaypointDB getById(Integer waypointId) {
        return getById(waypointId, this.list);
    }

    public WaypointDB getHiddenWaypointById(Integer waypointId) {
        return getById(waypointId, this.hiddenElementsList);
    }

    /**
     * If the search list is empty and an activity is current, the stored quest list is reloaded
     * through initQuestList first. For this.list, the reload fills the same object the loop then
     * scans.
     */
    public WaypointDB getById(Integer waypointId, List<WaypointDB> searchList) {

        if (waypointId == null) {
            return null;
        }

        if (searchList == null) {
            searchList = new ArrayList<>();
        }

        if (searchList.size() <= 0 && ActivityUtil.getCurrentActivity() != null) {
            ArrayList<WaypointDB> list = QuestListPreference.getInstance().getQuestList();
            if (list != null) {
                getInstance().page = list.size();
            }
            initQuestList(ActivityUtil.getCurrentActivity(), list, null);
        }

        for (WaypointDB wp : searchList) {
            if (wp == null) {
                continue;
            }
            // Ids are compared with equals, so boxed Integers match by value.
            if (wp.getWaypointId().equals(waypointId)) {
                return wp;
            }
        }
        return null;
    }

    public Integer getIndexOfWaypointId(Integer waypointId) {
        return getIndexOfWaypointId(this.list, waypointId);
    }

    /**
     * Uses the same empty-list reload as getById, then returns the index of the first waypoint
     * with the id.
     */
    private Integer getIndexOfWaypointId(List<WaypointDB> searchList, Integer waypointId) {

        if (searchList == null) {
            searchList = new ArrayList<>();
        }

        if (searchList.size() <= 0 && ActivityUtil.getCurrentActivity() != null) {
            ArrayList<WaypointDB> list = QuestListPreference.getInstance().getQuestList();
            if (list != null) {
                getInstance().page = list.size();
            }
            initQuestList(ActivityUtil.getCurrentActivity(), list, null);
        }

        for (WaypointDB wp : searchList) {
            if (wp == null) {
                continue;
            }
            if (wp.getWaypointId().equals(waypointId)) {
                return getIndexOfWaypoint(searchList, wp);
            }
        }
        return null;
    }


    /**
     * Looks the waypoint up by id in the visible list, not by object equality.
     */
    public Integer getIndexOfWaypoint(WaypointDB waypoint) {
        if (waypoint == null) {
            return null;
        }
        return getIndexOfWaypointId(list, waypoint.getWaypointId());
    }

    /**
     * Converts the -1 from List.indexOf into null for callers.
     */
    private Integer getIndexOfWaypoint(List<WaypointDB> searchList, WaypointDB waypoint) {
        if (searchList == null || waypoint == null) {
            return null;
        }
        int index = searchList.indexOf(waypoint);
        if (index < 0) {
            return null;
        }
        return index;
    }

    /**
     * Counts hidden waypoints too, so a hidden active waypoint still makes this true.
     */
    public boolean hasActiveQuizzies() {
        for (WaypointDB wp : this.list) {
            if (wp == null) {
                continue;
            }
            if (wp.getStatus().equals(WaypointStatus.aktiv)) {
                return true;
            }
        }
        for (WaypointDB wp : this.hiddenElementsList) {
            if (wp == null) {
                continue;
            }
            if (wp.getStatus().equals(WaypointStatus.aktiv)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hidden list is not cleared here; it is replaced the next time the visible list is
     * filled.
     */
    public void removeAll() {
        removeAllFromWaypointList();
        removeAllFromBackupList();
    }

    private void removeAllFromBackupList() {
        getInstance().getBackupList().clear();
    }

    private void removeAllFromWaypointList() {
        getInstance().getWaypointList().clear();
    }

    /**
     * Returns the entries of the given list whose id is not already in the existing list. A null
     * list gives an empty result.
     */
    private List<WaypointDB> addAll(List<WaypointDB> list, List<WaypointDB> existingList) {

        if (list == null) {
            return new LinkedList<>();
        }

        List<WaypointDB> listToAdd = new LinkedList<>();
        // Only existingList is checked, so duplicates inside the incoming list are both kept. For
        // example, incoming ids [1, 2, 2] with existing [1] give [2, 2].
        for (WaypointDB wp : list) {
            boolean alreadyContained = false;
            for (WaypointDB wp_existing : existingList) {
                if (wp_existing.getWaypointId().equals(wp.getWaypointId())) {
                    alreadyContained = true;
                    break;
                }
            }
            if (!alreadyContained) {
                listToAdd.add(wp);
            }
        }
        return listToAdd;
    }

    /**
     * After appending, hidden waypoints are moved out of the visible list into a new hidden list
     * built only from what the list holds at that moment.
     */
    private void addAllToWaypointList(List<WaypointDB> list) {
        getInstance().getWaypointList().addAll(addAll(list, getInstance().getWaypointList()));
        hiddenElementsList = getInstance().deleteHiddenWaypointsFromList(this.list);
    }

    private void addAllToBackupList(List<WaypointDB> list) {
        getInstance().getBackupList().addAll(addAll(list, getInstance().getBackupList()));
    }

    /**
     * Returns the id that follows the match in visible order, or the input when the match is last
     * or absent. For example, with ids [4, 7, 9], 7 gives 9 and 9 gives 9.
     */
    public int getNextWaypointId(int waypointId) {
        int prevWaypointId = -1;
        for (WaypointDB wp : getInstance().getWaypointList()) {
            if (prevWaypointId != -1) {
                return wp.getWaypointId();
            }
            if (wp == null) {
                continue;
            }
            if (wp.getWaypointId().equals(waypointId)) {
                prevWaypointId = wp.getWaypointId();
            }
        }
        return waypointId;
    }

    /**
     * Returns the id before the match, or the input when the match is first or absent. For
     * example, with ids [4, 7, 9], 7 gives 4 and 4 gives 4.
     */
    public int getPreviousWaypointId(int waypointId) {

        int prevWaypointId = -1;
        for (WaypointDB wp : getInstance().getWaypointList()) {
            if (wp == null) {
                continue;
            }
            if (wp.getWaypointId().equals(waypointId)) {
                if (prevWaypointId != -1) {
                    return prevWaypointId;
                } else {
                    return waypointId;
                }
            }
            prevWaypointId = wp.getWaypointId();
        }

        return waypointId;
    }

    private ArrayList<WaypointDB> deleteHiddenWaypointsFromList(List<WaypointDB> list) {
        ArrayList<WaypointDB> hiddenElements = new ArrayList<>();

        // The Iterator's own remove is used so that removal during the loop does not throw
        // ConcurrentModificationException.
        for (Iterator<WaypointDB> iterator = list.iterator(); iterator.hasNext(); ) {
            WaypointDB nextWp = iterator.next();
            if (nextWp.isHidden()) {
                hiddenElements.add(nextWp);
                iterator.remove();
            }
        }
        return hiddenElements;
    }

    /**
     * Walks waypoints in number order and also changes their statuses, which affects backupList
     * because the objects are shared. hasFoundAnActiveDosen marks an unfinished route waypoint,
     * and hasMultiRoute an unfinished multi waypoint, seen since the last single. For example,
     * route A solved then route B inactive gives A added and B set active; a following route C is
     * then set inactive.
     */
    private List<WaypointDB> filterList(List<WaypointDB> completeList) {
        List<WaypointDB> resultList = new LinkedList<>();

        if (completeList == null) {
            return resultList;
        }
        boolean eliminateThisWaypoint;
        boolean hasFoundAnActiveDosen = false;
        boolean hasMultiRoute = false;
        for (WaypointDB wp : completeList) {
            eliminateThisWaypoint = false;

            try {
                // A single that is neither solved nor failed and has a negative nextAvailable is
                // kept but ends the scan. Every waypoint after it is left out.
                if (WaypointDosenType.valueOf(wp.getDosenType()) == WaypointDosenType.single) {
                    if (wp.getStatus() == WaypointStatus.geloest || wp.getStatus() == WaypointStatus.versemmelt) {
                        resultList.add(wp);
                    } else if (wp.getNextAvailable() < 0) {
                        eliminateThisWaypoint = true;
                        if (hasFoundAnActiveDosen && wp.getStatus() != WaypointStatus.geloest) {
                            wp.setStatus(WaypointStatus.inaktiv);
                        }
                        resultList.add(wp);
                    } else {
                        resultList.add(wp);
                    }

                    if (eliminateThisWaypoint) {
                        return resultList;
                    }
                    // A single waypoint closes the current stretch, so both flags start fresh for
                    // the waypoints after it.
                    hasMultiRoute = false;
                    hasFoundAnActiveDosen = false;
                } else {
                    // Only the first unfinished multi of a stretch is shown. Once hasMultiRoute is
                    // set, later multi entries match neither branch and are dropped, and route
                    // entries are no longer added.
                    if (!hasMultiRoute && WaypointDosenType.valueOf(wp.getDosenType()) == WaypointDosenType.multi) {
                        if (hasFoundAnActiveDosen && wp.getStatus() != WaypointStatus.geloest) {
                            wp.setStatus(WaypointStatus.inaktiv);
                        } else if (wp.getStatus() == WaypointStatus.inaktiv) {
                            wp.setStatus(WaypointStatus.aktiv);
                        }
                        resultList.add(wp);
                        if (wp.getStatus() != WaypointStatus.geloest) {
                            hasMultiRoute = true;
                        }
                    } else if (WaypointDosenType.valueOf(wp.getDosenType()) == WaypointDosenType.route) {
                        if (hasFoundAnActiveDosen && wp.getStatus() != WaypointStatus.geloest) {
                            wp.setStatus(WaypointStatus.inaktiv);
                        } else if (wp.getStatus() == WaypointStatus.inaktiv) {
                            wp.setStatus(WaypointStatus.aktiv);
                        }
                        if (!hasMultiRoute) {
                            resultList.add(wp);
                        }
                        // A solved or failed route lets the next route become active; any other
                        // status makes the routes after it inactive.
                        if (wp.getStatus() == WaypointStatus.geloest || wp.getStatus() == WaypointStatus.versemmelt) {
                            hasFoundAnActiveDosen = false;
                        } else {
                            hasFoundAnActiveDosen = true;
                        }
                    }
                }
            } catch (UnsupportedOperationException | NullPointerException e) {
                Log.e(LOG_TAG, "", e);
            }
        }
        return resultList;
    }

    /**
     * Only visible waypoints get new distances; hidden ones keep their old values.
     */
    public void updateDistance(Location location) {
        for (WaypointDB wp : this.list) {
            wp.updateDistance(location);
        }
    }

    /**
     * Measures the distance in meters from the first location ever passed in, so the first call
     * gives 0 and false. The change counts only when it is strictly above the constant.
     */
    public boolean isDistanceChangeSignificant(Location location) {

        if (location == null) {
            return false;
        }

        if (oldLocation == null) {
            oldLocation = location;
        }

        float distance = location.distanceTo(oldLocation);

        if (distance > Constants.WAYPOINTLIST_SIGNIFICANT_DISTANCE_CHANGE) {
            return true;
        } else {
            return false;
        }
    }
}
