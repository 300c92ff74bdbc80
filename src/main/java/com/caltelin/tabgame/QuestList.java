/*
 * Shows the waypoint list of the selected event and rebuilds the list view each time
 * TGWaypointList reports a loaded list through onWaypointListRetrieved. onResume requests a list
 * with LoadListIfEmpty. Location updates either refresh distances in the held list or, for the
 * main event after a significant move, request a new list. For the main event without load-all,
 * scrolling to the bottom requests the next page, and the isLoading, doNotReloadAgain,
 * resumeActivity and oldListSize fields decide when that happens. Header taps re-sort the shared
 * list or start the QR, AR or password selection flows.
 */
package com.caltelin.tabgame;

import android.content.ComponentName;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.listadapter.QuestListItemAdapter;
import com.caltelin.tabgame.model.SortingColumns;
import com.caltelin.tabgame.model.lists.LoadingBehavior;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.SelectWaypointByAR;
import com.caltelin.tabgame.usecasecontroller.SelectWaypointByPassword;
import com.caltelin.tabgame.usecasecontroller.SelectWaypointByQRCodeController;

public class QuestList extends DefaultBackgroundActivity implements View.OnClickListener, IWaypointResponseCallback {
    private final static String LOG_TAG = QuestList.class.getCanonicalName();

    private TGWaypointList waypointList;
    private TextView headerPoints;
    private QuestListItemAdapter questListItemAdapter;
    private ListView waypointListView;

    /**
     * Set by loadNewPageForWaypointList and cleared in onWaypointListRetrieved; while true,
     * scrolling does not request another page.
     */
    private boolean isLoading = false;
    /**
     * Set when a page result has no more items than before, unless that result is the first one
     * after resume; once set, scrolling stops requesting pages. Only onCreate clears it, so it
     * stays set for the rest of this activity instance.
     */
    private boolean doNotReloadAgain = false;
    /**
     * True until the first list result after onResume arrives, so that result never sets
     * doNotReloadAgain, even if the list did not grow.
     */
    private boolean resumeActivity = true;

    /**
     * List size recorded before the last page or new-list request; onWaypointListRetrieved compares the new
     * size with it.
     */
    private int oldListSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questlist);
        headerPoints = (TextView) findViewById(R.id.questlist_header_points);
        doNotReloadAgain = false;
        // Starts as the shared instance, which initView and reloadListAfterDistanceUpdate test
        // before any retrieval has returned.
        waypointList = TGWaypointList.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The points header label comes from the event preferences and is refreshed on every
        // resume.
        headerPoints.setText(EventPreference.getInstance().getPointsName(this));

        setWaypointListResponseClb(this);

        // Marks the next list result as the first one after resume.
        resumeActivity = true;
        // Listeners are attached here and detached in onPause, so header taps are handled only
        // while the activity is in front.
        setListeners(this);
        // The result comes back through onWaypointListRetrieved, or through
        // errorRetrievingWaypointList on failure.
        TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadListIfEmpty, this, this);

        // With GPS disabled, the distance header and its divider are removed from the layout,
        // which also removes the distance sort control.
        if (EventPreference.getInstance().isGPSDisabled()) {
            findViewById(R.id.questlist_header_distance).setVisibility(View.GONE);
            findViewById(R.id.questlist_header_distance_line).setVisibility(View.GONE);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null detaches every header listener that onResume attached.
        setListeners(null);
    }


    @Override
    public void onClick(View view) {
        Util.singleButtonVibration(view.getContext());

        if (waypointListView == null) {
            // no list is shown yet, so there is nothing to sort
        } else if (view.getId() == R.id.questlist_header_distance) {
            // Each sort works on the same list object the adapter was built with, and
            // notifyDataSetChanged makes the rows redraw in the new order.
            this.waypointList.sortWaypointListBy(SortingColumns.distance);
            ((QuestListItemAdapter) waypointListView.getAdapter()).notifyDataSetChanged();
        } else if (view.getId() == R.id.questlist_header_number) {
            this.waypointList.sortWaypointListBy(SortingColumns.number);
            ((QuestListItemAdapter) waypointListView.getAdapter()).notifyDataSetChanged();
        } else if (view.getId() == R.id.questlist_header_name) {
            this.waypointList.sortWaypointListBy(SortingColumns.name);
            ((QuestListItemAdapter) waypointListView.getAdapter()).notifyDataSetChanged();
        } else if (view.getId() == R.id.questlist_header_points) {
            this.waypointList.sortWaypointListBy(SortingColumns.points);
            ((QuestListItemAdapter) waypointListView.getAdapter()).notifyDataSetChanged();
        } else if (view.getId() == R.id.questlist_header_type) {
            this.waypointList.sortWaypointListBy(SortingColumns.icon);
            ((QuestListItemAdapter) waypointListView.getAdapter()).notifyDataSetChanged();
        }

		// This chain is separate from the sort chain above, so the reload, QR, AR and password
		// actions still run before any list view exists.
		if (view.getId() == R.id.header_reload) {
            // Reload requests the next page through reloadQuestList, which first checks
            // connectivity.
            reloadQuestList();
        } else if (view.getId() == R.id.header_qr) {
            try {
                // Each selection flow is a use-case controller; a UseCaseControllerException is
                // shown as an error alert and is not passed on.
                new SelectWaypointByQRCodeController(this).execute();
            } catch (UseCaseControllerException e) {
                Util.showErrorAlert(e);
            }

        } else if (view.getId() == R.id.header_ar) {
            try {
                // The AR flow receives the AR check-in ids taken from the waypoint list.
                new SelectWaypointByAR(this, TGWaypointList.getARCheckInIds()).execute();
            } catch (UseCaseControllerException e) {
                Util.showErrorAlert(e);
            }
        } else if (view.getId() == R.id.header_pw) {
            try {
                new SelectWaypointByPassword(this).execute();
            } catch (UseCaseControllerException e) {
                Util.showErrorAlert(e);
            }
        }
    }

    @Override
    public void onWaypointListRetrieved(TGWaypointList waypointList) {
        // Clearing this flag lets scrolling request pages again.
        isLoading = false;
        setWaypointList(waypointList);
        // Example: loadNewPageForWaypointList recorded 20 items; a result of 20 or fewer items,
        // when it is not the first result after resume, sets doNotReloadAgain, while a result of
        // 30 items moves oldListSize to 30.
        if (waypointList.getWaypointList().size() <= oldListSize) {
            if (!resumeActivity) {
                doNotReloadAgain = true;
            }
        } else {
            oldListSize = waypointList.getWaypointList().size();
        }
        // Only the first result after each resume gets this exemption.
        resumeActivity = false;
    }

    @Override
    public void errorRetrievingWaypointList(ErrorResponse errorResponse) {
        // On failure the shown list stays as it is; only the visibility of the selection buttons
        // is refreshed.
        initView();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        // When the service connects, the list is updated once to the current location, just as on
        // a distance update.
        Location l = getCurrentLocation();
        updateListToLocation(l);
    }

    @Override
    public void onUpdateDistance(Location location) {
        super.onUpdateDistance(location);
        updateListToLocation(location);
    }

    @Override
    public void scanIntervalStopped() {
        // no new location once scanning has stopped
        onUpdateDistance(null);
    }

    @Override
    protected String getActivityTitle() {
       return EventPreference.getInstance().getCustomTasks(this, EventPreference.getInstance().getEventResponse());
    }

    @Override
    public int getVisibilityOfFooterForDefaultBranding() {
        return View.INVISIBLE;
    }

    @Override
    public void combatSpotHasBeenSolvedBySomeone() {
        // Hands the shared list to the adapter again so the rows are rebound.
        setWaypointList(TGWaypointList.getInstance());
    }

    private void setWaypointList(TGWaypointList waypointList) {
        this.waypointList = waypointList;
        // The list view and adapter are created on the first call only; later calls pass the new
        // list to the existing adapter.
        if (questListItemAdapter == null) {
            this.waypointListView = (ListView) findViewById(R.id.questlist_listview);
            questListItemAdapter = new QuestListItemAdapter(this, R.layout.listitem_questlist, this.waypointList);
            this.waypointListView.setAdapter(questListItemAdapter);
            // Paging on scroll is set up only for the main event when not all waypoints are
            // loaded; in every other case no scroll listener is set, and pages come only from the
            // reload button.
            if (EventPreference.getInstance().isSelectedEventMainEvent(this) && !EventPreference.getInstance().shouldLoadAllWP(this)) {
                this.waypointListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {}

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {

                        // With 0, a page is requested only once the last item is visible.
                        final int ELEMENTS_LEFT_TO_PRELOAD = 0;

                        // Damit nicht nachgeladen wird, wenn immer alle items auf einer Seite vorhanden
                        // sind
                        if (visibleItemCount >= totalItemCount) {
                            return;
                        }

                        // Example: first visible item 10 plus 8 visible items gives 18, which is
                        // at least 18 total minus 0, so a page is loaded unless one is already
                        // loading or paging has stopped.
                        if (firstVisibleItem
                                + visibleItemCount
                                >= totalItemCount
                                - ELEMENTS_LEFT_TO_PRELOAD
                                && !isLoading
                                && !doNotReloadAgain) {
                            loadNewPageForWaypointList();
                        }
                    }
                });
            }
        } else {
            questListItemAdapter.setNewWaypointList(this.waypointList);
        }
        // The selection buttons' visibility is refreshed on every call.
        initView();
    }

    private void updateListToLocation(Location location) {
        // Events other than the main event only get their distances updated; the main event also
        // does so when the move is not significant.
        if (!EventPreference.getInstance().isSelectedEventMainEvent(this)) {
            reloadListAfterDistanceUpdate(location);
        } else if (TGWaypointList.getInstance().isDistanceChangeSignificant(location)) {
            // Resetting to 0 makes any non-empty new list count as growth; an empty one, outside
            // the first result after resume, stops paging.
            oldListSize = 0;
            TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadNewList, this, this);
        } else {
            reloadListAfterDistanceUpdate(location);
        }
    }

    private void reloadListAfterDistanceUpdate(Location location) {
        // Distances are updated on the shared instance; the adapter is refreshed only when this
        // activity holds a list, and the first refresh also creates the list view.
        TGWaypointList.getInstance().updateDistance(location);
        if (waypointList != null) {
            setWaypointList(TGWaypointList.getInstance());
        }
    }

    /**
     * One listener serves every header control, and passing null detaches them all.
     */
    private void setListeners(View.OnClickListener clickListener) {

        findViewById(R.id.header_reload).setOnClickListener(clickListener);
        findViewById(R.id.header_qr).setOnClickListener(clickListener);
        findViewById(R.id.header_ar).setOnClickListener(clickListener);
        findViewById(R.id.header_pw).setOnClickListener(clickListener);

        // Listener für die Headerleiste damit nach Spalten sortiert werden kann
        findViewById(R.id.questlist_header_name).setOnClickListener(clickListener);
        headerPoints.setOnClickListener(clickListener);
        findViewById(R.id.questlist_header_number).setOnClickListener(clickListener);
        findViewById(R.id.questlist_header_distance).setOnClickListener(clickListener);
        findViewById(R.id.questlist_header_type).setOnClickListener(clickListener);
    }

    private void initView() {
        // Returns early while no list is held.
        if (waypointList == null) {
            return;
        }
        // Each selection button is shown only when QuestListPreference enables it; GONE also frees
        // its space in the header.
        if (QuestListPreference.getInstance().getHavingQr(this)) {
            findViewById(R.id.header_qr).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.header_qr).setVisibility(View.GONE);
        }
        if (QuestListPreference.getInstance().getHavingAr(this)) {
            findViewById(R.id.header_ar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.header_ar).setVisibility(View.GONE);
        }
        if (QuestListPreference.getInstance().getHavingPw(this)) {
            findViewById(R.id.header_pw).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.header_pw).setVisibility(View.GONE);
        }
    }

    private void reloadQuestList() {
        if (!Util.isOnline(this)) {
            // The not-online dialog's event calls this method again, which repeats the
            // connectivity check.
            Util.showNotOnlineDialog(this, new MyEvent() {
                @Override
                public void call() {
                    QuestList.this.reloadQuestList();
                }
            }, null);
        } else {
            // A reload asks for the next page; it does not refetch the whole list.
            loadNewPageForWaypointList();
        }
    }

    private void loadNewPageForWaypointList() {
        // The flag is set before the request so onScroll cannot send a second one, and the current
        // size is recorded for comparison in onWaypointListRetrieved.
        isLoading = true;
        oldListSize = TGWaypointList.getInstance().getWaypointList().size();
        TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadNextPage, this, this);
    }
}
