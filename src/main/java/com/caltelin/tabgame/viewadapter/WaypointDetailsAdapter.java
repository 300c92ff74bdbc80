package com.caltelin.tabgame.viewadapter;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SmoothLinerLayoutManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.interfaces.IViewStateHolder;
import com.caltelin.tabgame.listadapter.ImageGalleryAdapter;
import com.caltelin.tabgame.listeners.ARQuestCheckInClickListener;
import com.caltelin.tabgame.listeners.AbstractQuestCheckInClickListener;
import com.caltelin.tabgame.listeners.AfterAnswerClickListener;
import com.caltelin.tabgame.listeners.BaseQuestClickListener;
import com.caltelin.tabgame.listeners.IBeaconCheckInClickListener;
import com.caltelin.tabgame.listeners.PWQuestCheckInClickListener;
import com.caltelin.tabgame.listeners.QRCodeQuestCheckInClickListener;
import com.caltelin.tabgame.listeners.QuestSolveARClickListener;
import com.caltelin.tabgame.listeners.QuestSolveMultipleChoiceClickListener;
import com.caltelin.tabgame.listeners.QuestSolvePhotoClickListener;
import com.caltelin.tabgame.listeners.QuestSolveQRClickListener;
import com.caltelin.tabgame.listeners.QuestSolveTextClickListener;
import com.caltelin.tabgame.listeners.QuestSolveVideoClickListener;
import com.caltelin.tabgame.listeners.QuestSolveVotingClickListener;
import com.caltelin.tabgame.listeners.StandardQuestCheckInClickListener;
import com.caltelin.tabgame.listeners.WaypointPassClickListener;
import com.caltelin.tabgame.model.CheckInType;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.QuestDB;
import com.caltelin.tabgame.model.QuestType;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointDetailsViewState;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.GameLogPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.MapFunctions;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.system.WebViewUtil;
import com.caltelin.tabgame.timer.FlexibleTimer;
import com.caltelin.tabgame.views.SeekBarWithText;
import com.caltelin.tabgame.views.fragments.PlayerYouTubeFrag;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also acts as the web view's listener, so it gets onPageFinished, onLinkClicked and
 * addToHtmlHeader callbacks from WebViewUtil.
 */
public class WaypointDetailsAdapter extends AbstractWaypointAdapter implements WebViewUtil.OnWebViewListener {

    private static final String LOG_TAG = WaypointDetailsAdapter.class.getCanonicalName();
    /**
     * Index of the highlighted page dot, set from the gallery adapter's position mapping. It is
     * static, so all instances and scroll listeners share it, and updateDots reads it as an index
     * into mDots.
     */
    private static int currentSelection;
    /**
     * Set by the gallery image callback. While true, the next fillView call only re-applies the
     * state instead of resetting the view, which keeps the opened image. Both fillView variants
     * clear it afterwards.
     */
    private boolean isShowingImage = false;
    /**
     * Tick interval handed to FlexibleTimer. It is public and mutable so tests can change it
     * before a timer is built.
     */
    @VisibleForTesting
    public static long COUNT_DOWN_INTERVAL = 10;
    /**
     * Present only while a countdown exists. setUpCountdownTimer builds a new one only when this
     * is null, and cancelTimer sets it back to null.
     */
    private FlexibleTimer cdTimer;
    /**
     * Guards setCheckedIn so that repeated state refreshes do not start a second countdown. It
     * becomes true only after the timer has been started with the elapsed time.
     */
    private AtomicBoolean timerIsRunning = new AtomicBoolean(false);
    private SmoothLinerLayoutManager smoothLinerLayoutManager;

    /**
     * Last visible gallery item, or -1 while a fully visible item exists. Together with
     * currentImagePrePosition it decides where the gallery snaps back when scrolling stops.
     */
    private static int currentImagePosition;
    private static int currentImagePrePosition;
    /**
     * One dot view per gallery image. When there is only one image the array has length 1 with a
     * null entry, and updateDots skips it because it only acts on lengths above 1.
     */
    private static ImageView[] mDots;
    private LinearLayout mDotsLayout;
    private RecyclerView recyclerView;
    /**
     * True when there is no stored event or the event is active or in test mode. It is recomputed
     * from EventPreference on every state refresh.
     */
    private boolean hasActiveEvent;
    /**
     * The activity's web view, or null when the layout has none. Every web view operation checks
     * for null first.
     */
    private View webView;
    /**
     * The four customTask texts are resolved once, at construction, from the event settings and
     * used as check-in button captions. Later changes to the event are not picked up by this
     * instance.
     */
    private String customTaskCheckIn;
    private String customTaskSolve;
    private String customTaskAAC;
    private String customTaskPass;
    /**
     * Strings returned by the last fillWebViewWithText call. They are handed back to WebViewUtil
     * when the page finishes loading and emptied by emptyWebView.
     */
    private ArrayList<String> base64Strings;

    @Override
    protected int getPointsTextViewId() {
        return R.id.quest_points;
    }

    @Override
    protected int getTitleTextViewId() {
        return R.id.quest_name;
    }

    @Override
    protected int getDistanceTextViewId() {
        return R.id.quest_distance;
    }

    @Override
    protected int getIconImageViewId() {
        return R.id.quest_icon;
    }

    @Override
    protected int getMapLinkId() {
        return R.id.quest_icon_link;
    }

    @Override
    protected int getTabSpotNrTextViewId() {
        return R.id.header_title;
    }


    public WaypointDetailsAdapter(Activity activity) {
        super();

        EventResponse eventResponse = EventPreference.getInstance().getEventResponse();
        // A missing event response counts as an active event, so screens outside an event keep a
        // working check-in button.
        this.hasActiveEvent = eventResponse == null || eventResponse.isActiveOrInTestMode();
        this.customTaskCheckIn = EventPreference.getInstance().getCustomTaskCheckIn(activity, eventResponse);
        this.customTaskSolve = EventPreference.getInstance().getCustomTaskSolve(activity, eventResponse);
        this.customTaskAAC = EventPreference.getInstance().getCustomTaskAAC(activity, eventResponse);
        this.customTaskPass = EventPreference.getInstance().getCustomTaskPass(activity, eventResponse);

        // Looked up once in the constructor, so this adapter is tied to the layout of the activity
        // that created it.
        webView = activity.findViewById(R.id.web_view);

        if (webView != null) {
            // Hidden and given a fully transparent background so the screen's own background shows
            // through the loaded HTML.
            webView.setVisibility(View.INVISIBLE);
            WebViewUtil.setUpWebViewWrapper(webView, this);
            webView.setBackgroundColor(0x00000000);
        }
    }

    @Override
    public View initView(View rowView) {
        View view = super.initView(rowView);
        // The cast needs the base class to have stored a ViewHolder of this class as the tag; any
        // other tag type throws ClassCastException here.
        WaypointDetailsAdapter.ViewHolder holder = (WaypointDetailsAdapter.ViewHolder) view.getTag();
        view.setTag(holder);
        return view;
    }

    @Override
    protected String getWaypointTitle(WaypointDB waypointDB) {
        QuestDB questDB = waypointDB.getQuest();
        StringBuilder builder = new StringBuilder();
        if (questDB != null) {
            builder.append(questDB.getName());
        } else {
            builder.append(waypointDB.getTitle());
        }
        if (waypointDB.getStationNummer() != null) {
            builder.append(" (");
            // Reads the label from the current activity rather than a passed context, so a current
            // activity must exist while titles are built.
            builder.append(ActivityUtil.getCurrentActivity().getString(R.string.quest_station));
            builder.append(" ");
            builder.append(waypointDB.getStationNummer().toString());
            builder.append(")");
        }
        return builder.toString();
    }

    @Override
    protected void resetView(View view) {
        super.resetView(view);
        clearGallery(view);
        clearVideo();
    }

    @Override
    public void onPageFinished(android.webkit.WebView view) {
        if (view != null) {
            WebView webView = view.findViewById(R.id.web_view);
            WebViewUtil.onWebViewPageFinished(webView, base64Strings);
        }
    }

    /**
     * Stops the countdown, marks it as not running and drops the listener. The next setCheckedIn
     * therefore builds a fresh listener and restarts the timer from the stored check-in time.
     */
    public void onPause(Activity activity) {
        timerIsRunning.set(false);
        cancelTimer(activity);
        baseQuestClickListener = null;
    }

    /**
     * Refresh path for location updates. keepWebText is true, so the web view text and the gallery
     * are not reloaded; only buttons, colours and captions change.
     */
    public void updateViewByLocation(final int waypointId, final Activity activity, WaypointDetailsViewState waypointDetailsViewState) {
        // Only an explicit ACTIVE_TASK state shows the task view; a null state or any other state
        // shows the description.
        boolean activeTask = waypointDetailsViewState != null && waypointDetailsViewState.equals(WaypointDetailsViewState.ACTIVE_TASK);
        super.fillView(waypointId, activity.getWindow().getDecorView(), activeTask);
        setDetailsAccordingToState(waypointId, activity, activeTask, true);
    }


    /**
     * Always passes false as the fixed state, so an active waypoint shows its description even if
     * it is checked in. The countdown is cancelled and the listener dropped first, so both are
     * rebuilt on the next task view.
     */
    public void fillViewForcingDescription(final int waypointId, final Activity activity) {
        baseQuestClickListener = null;
        cancelTimer(activity);
        // After an image has been viewed the content is still in place, so only the state is
        // re-applied instead of a full reset and refill.
        if (!isShowingImage) {
            resetView(activity.getWindow().getDecorView());
            fillView(waypointId, activity, false);
        } else {
            setDetailsAccordingToState(waypointId, activity, false);
        }
        isShowingImage = false;
        timerIsRunning.set(false);
    }

    /**
     * Picks task or description by the waypoint's own check-in flag; an unknown waypoint id leaves
     * the view unchanged but still clears isShowingImage.
     */
    public void fillView(final int waypointId, final Activity activity) {
        WaypointDB waypointDB = getWaypointById(waypointId);
        if (waypointDB != null) {
            if (!isShowingImage) {
                resetView(activity.getWindow().getDecorView());
                fillView(waypointId, activity, waypointDB.isCheckedIn());
            } else {
                setDetailsAccordingToState(waypointId, activity, waypointDB.isCheckedIn());
            }
        }
        isShowingImage = false;
    }

    /**
     * Full fill: base header, map label, coordinates, gallery and video reset, then the
     * state-specific part. An unknown waypoint returns right after the base fill.
     */
    public void fillView(final Integer waypointId, final Activity activity, boolean forcedShowByState) {
        super.fillView(waypointId, activity.getWindow().getDecorView(), forcedShowByState);
        WaypointDB waypointDB = getWaypointById(waypointId);
        if (waypointDB == null) {
            return;
        }

        String tabspotNr;
        // The waypoint number is appended to the map label only when the target_allow_map_link
        // flag is set.
        if (activity.getResources().getBoolean(R.bool.target_allow_map_link)) {
            tabspotNr = activity.getString(R.string.quest_tabspot) + " " + waypointDB.getWegpunktNummer();
        } else {
            tabspotNr = activity.getString(R.string.quest_tabspot);
        }
        ((TextView) activity.findViewById(getTabSpotNrTextViewId())).setText(tabspotNr);

        // When GPS is disabled for the event, distance and coordinates are hidden; they are still
        // filled below, just not shown.
        if (EventPreference.getInstance().isGPSDisabled()) {
            activity.findViewById(R.id.quest_header_distance).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.quest_coords_wrapper).setVisibility(View.INVISIBLE);
        }

        ((TextView) activity.findViewById(R.id.quest_lat)).setText(getCoordString(waypointDB.getLat()));
        ((TextView) activity.findViewById(R.id.quest_lon)).setText(getCoordString(waypointDB.getLon()));

        // The QR view starts hidden; only setCheckedIn shows it, for QR solution quests.
        activity.findViewById(R.id.quest_qr).setVisibility(View.GONE);

        QuestDB questDB = waypointDB.getQuest();

        clearGallery(activity.getWindow().getDecorView());


        // Quest description pictures take precedence; the waypoint's own pictures are used only
        // when there is no quest. An empty or null list leaves the gallery cleared.
        if (questDB != null) {
            ArrayList<String> pictureNames = questDB.getDescriptionPictures();

            if (pictureNames != null && pictureNames.size() > 0) {
                ImageGalleryAdapter adapter = new ImageGalleryAdapter(activity, waypointId, pictureNames, setImageDetailsCallback(activity));

                initGallery(activity, adapter, pictureNames.size());
            }
        } else {
            ArrayList<String> waypointPicNames = waypointDB.getBilder();
            if (waypointPicNames != null && waypointPicNames.size() > 0) {
                ImageGalleryAdapter adapter = new ImageGalleryAdapter(activity, waypointId, waypointPicNames, setImageDetailsCallback(activity));

                initGallery(activity, adapter, waypointPicNames.size());
            }
        }
        // Passing an empty link resets the YouTube player view before any text is loaded.
        WebViewUtil.configureYouTubePlayer(activity.getWindow().getDecorView(), "");

        setDetailsAccordingToState(waypointId, activity, forcedShowByState);
    }

    /**
     * Shortens coordinates to their first 10 characters for display, and shows null as an empty
     * string. Example: "12.34567891" (11 characters) becomes "12.3456789".
     */
    private String getCoordString(String coord) {
        if (coord == null) {
            return "";
        }
        if (coord.length() <= 10) {
            return coord;
        }
        return coord.substring(0, 10);
    }

    /**
     * Refreshes the header and the state without resetting the view or rebuilding the gallery.
     */
    public void updateWaypoint(Integer waypointId, Activity activity, boolean forceShowByState) {
        super.fillView(waypointId, activity.getWindow().getDecorView(), forceShowByState);
        setDetailsAccordingToState(waypointId, activity, forceShowByState);
    }

    /**
     * The Integer is unboxed, so waypointId must not be null. The web text is always reloaded on
     * this path.
     */
    public void setDetailsAccordingToState(final Integer waypointId, final Activity activity, boolean fixState) {
        setDetailsAccordingToState(waypointId.intValue(), activity, fixState, false);
    }

    /**
     * fixState chooses task (true) or description (false) for active waypoints. keepWebText is
     * passed to each state method as its fixState flag, where true skips reloading text and
     * gallery. An unknown id returns without changes.
     */
    public void setDetailsAccordingToState(final int waypointId, final Activity activity, boolean fixState, boolean keepWebText) {
        WaypointDB waypoint = getWaypointById(waypointId);
        if (waypoint == null)
            return;

        switch (waypoint.getStatus()) {
            case aktiv:
                // An active waypoint with a fixed state is shown as checked in, with task text,
                // solve listener and countdown.
                if (fixState) {
                    if (activity instanceof IViewStateHolder) {
                        ((IViewStateHolder) activity).setViewState(WaypointDetailsViewState.ACTIVE_TASK, keepWebText);
                    }
                    setCheckedIn(waypoint, activity, keepWebText);
                } else {
                    if (activity instanceof IViewStateHolder) {
                        ((IViewStateHolder) activity).setViewState(WaypointDetailsViewState.ACTIVE_DESCRIPTION, keepWebText);
                    }
                    setActive(waypoint, activity, keepWebText);
                }
                break;
            case inaktiv:
                if (activity instanceof IViewStateHolder) {
                    ((IViewStateHolder) activity).setViewState(WaypointDetailsViewState.INACTIVE, keepWebText);
                }
                setInactive(waypoint, activity, keepWebText);
                break;
            case geloest:
                if (activity instanceof IViewStateHolder) {
                    ((IViewStateHolder) activity).setViewState(WaypointDetailsViewState.SOLVED, keepWebText);
                }
                setSolved(waypoint, activity, keepWebText);
                break;
            case versemmelt:
                if (activity instanceof IViewStateHolder) {
                    ((IViewStateHolder) activity).setViewState(WaypointDetailsViewState.FOZZLED, keepWebText);
                }
                setFozzled(waypoint, activity, keepWebText);
                break;
            // Statuses not listed here change nothing in the status part, but the event check
            // below still runs.
            default:
                break;
        }
        // Runs after every status branch and re-reads the event. If the event is no longer active,
        // the caption and disabled button from setInactiveByEvent replace whatever the branch set,
        // solved and failed states included.
        hasActiveEvent = EventPreference.getInstance().setEventActivOrInactiveIfTimeHasCome(activity);
        if (!hasActiveEvent) {
            setInactiveByEvent(activity);
        }
    }

    public void emptyWebView() {
        if (webView != null) {
            WebViewUtil.clearWebView(webView);
            if (base64Strings != null) {
                base64Strings.clear();
            }
        }
    }

    /**
     * Checks whether a waypoint's details may be opened. It refuses an unknown id, and it refuses
     * an active GPS check-in waypoint without a quest id while auto check-in is on, showing a
     * toast that says the event is paused or the player is too far away. Everything else returns
     * true.
     */
    public static boolean isVisible(int waypointId) {
        final WaypointDB waypoint = getWaypointById(waypointId);
        if (waypoint == null)
            return false;

        EventResponse eventResponse = EventPreference.getInstance().getEventResponse();

        // All five conditions must hold. Example: auto check-in on, status aktiv, type withGPS and
        // quest id 0 gives true, so the details are blocked.
        boolean gpsQuestOutOfRange = (eventResponse != null && eventResponse.getAutoCheckin() &&
                waypoint.getStatus() == WaypointStatus.aktiv && waypoint.getCheckInType().equals(CheckInType.withGPS) && waypoint.getQuestId() <= 0);

        if (gpsQuestOutOfRange) {
            String errorText;
            if (eventResponse.isPaused()) {
                errorText = ActivityUtil.getCurrentActivity().getString(R.string.error_code_event_is_paused);
            } else {
                // The message is formatted with the waypoint's current range in place of its
                // placeholder.
                errorText = String.format(ActivityUtil.getCurrentActivity().getString(R.string.quest_too_far), waypoint.getCurrentRange(false));
            }
            Toast.makeText(ActivityUtil.getCurrentActivity(), errorText, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Chooses the text to read aloud for a view state: task for ACTIVE_TASK, description for the
     * description and inactive states, both for solved and failed. A waypoint without a quest
     * always uses its own text. A null state returns an empty string, and HTML tags are stripped
     * from the result.
     */
    public String getSpeechText(int waypointId, WaypointDetailsViewState stateToSpeak) {
        if (stateToSpeak == null) {
            return "";
        }
        final WaypointDB waypoint = getWaypointById(waypointId);
        String speechText = "";
        if (waypoint != null) {
            QuestDB questDB = waypoint.getQuest();
            if (questDB != null) {
                switch (stateToSpeak) {
                    case ACTIVE_TASK:
                        speechText = questDB.getTask();
                        break;
                    case ACTIVE_DESCRIPTION:
                    case INACTIVE:
                        speechText = questDB.getDescription();
                        break;
                    case SOLVED:
                    case FOZZLED:
                        speechText = questDB.getDescription() + " \n" + questDB.getTask();
                        break;
                }
            } else {
                speechText = waypoint.getText();
            }
        }
        return Util.removeHtmlTags(speechText);
    }

    private void clearVideo() {
        clearVideoFragment();
    }

    /**
     * Removes the native YouTube fragment by its tag after clearing it. Any failure, for example a
     * current activity that is not a FragmentActivity and so fails the cast, is only logged.
     */
    private void clearVideoFragment() {
        try {
            FragmentActivity mwActivity = (FragmentActivity) ActivityUtil.getCurrentActivity();
            FragmentManager fm = mwActivity.getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("nativeYoutubePLayerView");

            if (fragment != null && fragment instanceof PlayerYouTubeFrag) {
                PlayerYouTubeFrag youTubeFragment = (PlayerYouTubeFrag) fragment;
                youTubeFragment.clear();
                fm.beginTransaction().remove(youTubeFragment).commit();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }
    }


    /**
     * The recycler view is only hidden, not detached; its adapter is replaced on the next
     * initGallery.
     */
    private void clearGallery(View rootView) {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.INVISIBLE);
        }
        mDotsLayout = rootView.findViewById(R.id.image_count);
        if (mDotsLayout != null) {
            mDotsLayout.removeAllViews();
            mDotsLayout.invalidate();
            // The field is set to null after clearing, so later code must look the layout up
            // again, as initGallery does.
            mDotsLayout = null;
        }

        // Replacing the dots with an empty array keeps updateDots from touching views removed
        // above.
        if (mDots != null) {
            mDots = new ImageView[0];
        }
    }

    /**
     * Builds a horizontal gallery for imageCount images, adds a dot per image when there are at
     * least two, scrolls to the adapter's middle position with a density-scaled offset, and
     * installs a scroll listener. The listener tracks the visible item and snaps back to it when
     * scrolling stops.
     */
    private void initGallery(Activity activity, ImageGalleryAdapter adapter, int imageCount) {

        // Clears the previous gallery first so dots from an earlier waypoint are not added on top
        // of the new ones.
        clearGallery(activity.getWindow().getDecorView());

        smoothLinerLayoutManager = new SmoothLinerLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView = activity.findViewById(R.id.quest_image_recycler);
        recyclerView.setLayoutManager(smoothLinerLayoutManager);
        recyclerView.setAdapter(adapter);

        // The adapter is already attached above, but with a negative count or a null adapter the
        // gallery stays hidden and gets no dots.
        if (imageCount < 0 || adapter == null) {
            return;
        }

        recyclerView.setVisibility(View.VISIBLE);
        mDotsLayout = activity.findViewById(R.id.image_count);
        // Intialize ImageView Array with size of Images
        mDots = new ImageView[imageCount];
        if (imageCount > 1) {
            for (int i = 0; i < imageCount; i++) {
                // Initialize one by one every element
                mDots[i] = new ImageView(ActivityUtil.getCurrentActivity());
                mDots[i].setBackgroundResource(R.drawable.circle);

                // Each dot is 20 by 20 pixels with a 5 pixel right margin; these are raw pixels,
                // not dp.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
                params.setMargins(0, 0, 5, 0);
                // Add them to the LL as a child
                mDots[i].setLayoutParams(params);
                mDotsLayout.addView(mDots[i]);
            }
        }

        // Falls back to one pixel per dp if the display metrics cannot be read.
        double pixelsPerDp = 1;
        try {
            pixelsPerDp = activity.getResources().getDisplayMetrics().density;
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Error reading device density", e);
        }
        // Selects the dot for the item in the middle of the ImageAdapter's range, matching the
        // middle start position scrolled to below.
        currentSelection = adapter.getPosition(ImageAdapter.MAX_COUNT / 2);
        int rightScroll = activity.getResources().getInteger(R.integer.quest_image_offset);
        @SuppressWarnings("UnnecessaryLocalVariable")
        double offset = rightScroll * pixelsPerDp;
        // Starts in the middle of the adapter's range, or at position 1 when the range is 1.
        // Example: getMaxCount 8 gives position 4.
        int targetPosition = adapter.getMaxCount() != 1 ? (adapter.getMaxCount() / 2) : 1;

        smoothLinerLayoutManager.scrollToPositionWithOffset(targetPosition, (int) offset);

        updateDots();

        // Removes the listener from an earlier initGallery call, so only the listener for the
        // current adapter updates the dots.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops, snaps to the item found in onScrolled: the first fully
                    // visible one if any, otherwise the first partly visible one.
                    int rescrolPosition = currentImagePrePosition < 0 ? currentImagePosition : currentImagePrePosition;
                    recyclerView.smoothScrollToPosition(rescrolPosition);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The layout manager is checked because the listener can still fire after the
                // field has been changed.
                if (smoothLinerLayoutManager == null) {
                    return;
                }
                currentImagePosition = -1;
                // Prefers the first fully visible item. If none is fully visible, the first partly
                // visible item is used for both positions, which also makes the snap target
                // non-negative.
                currentImagePrePosition = smoothLinerLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (currentImagePrePosition < 0) {
                    currentImagePosition = smoothLinerLayoutManager.findFirstVisibleItemPosition();
                    currentImagePrePosition = currentImagePosition;
                }
                // Maps the adapter position to an image index for the dots, then redraws them.
                currentSelection = adapter.getPosition(currentImagePrePosition);
                updateDots();
            }
        });
    }

    /**
     * Returned callback is handed to the gallery adapter. When called, it stops the countdown and
     * sets isShowingImage, so the next fillView keeps the current content instead of resetting it.
     */
    private MyEvent setImageDetailsCallback(final Activity activity) {
        return new MyEvent() {
            @Override
            public void call() {
                timerIsRunning.set(false);
                cancelTimer(activity);
                isShowingImage = true;
            }
        };
    }

    /**
     * Redraws only when at least two dots exist: all plain, then the one at currentSelection
     * highlighted.
     */
    private void updateDots() {
        if (mDots != null && mDots.length > 1) {
            for (int i = 0; i < mDots.length; i++) {
                mDots[i].setBackgroundResource(R.drawable.circle);
            }
            mDots[currentSelection].setBackgroundResource(R.drawable.circle_selected);
        }
    }

    /**
     * Description state of an active waypoint. The button is green or red by check-in range, grey
     * when the event is inactive. fixState (the caller's keepWebText) skips reloading the
     * description. Any error is logged and leaves the view as it was at that point.
     */
    private void setActive(final WaypointDB waypoint, final Activity activity, boolean fixState) {
        try {
            if (activity == null)
                return;
            cancelTimer(activity);
            timerIsRunning.set(false);
            // Re-reads the event state here because the button colour and listener below depend on
            // it.
            hasActiveEvent = EventPreference.getInstance().setEventActivOrInactiveIfTimeHasCome(activity);
            ImageView checkInBtn = activity.findViewById(R.id.quest_checkin_button);
            checkInBtn.setImageResource(R.drawable.tg_btn_green);
            activity.findViewById(R.id.quest_qr).setVisibility(View.GONE);

            final QuestDB quest = waypoint.getQuest();
            if (!fixState) {
                if (quest != null) {
                    if (quest.getDescription() != null) {
                        fillWebViewWithText(activity, quest.getDescription());
                    }
                } else {
                    if (waypoint.getText() != null) {
                        fillWebViewWithText(activity, waypoint.getText());
                    }
                }
            }
            boolean isCheckinActive = true;
            boolean showRadius = true;
            // Range only matters for check-in types not excluded here; withoutGPS, QR, iBeacon, AR
            // and password check-ins count as in range wherever the player is.
            if (!MapFunctions.isInRangeForCheckin(waypoint) &&
                    waypoint.getCheckInType() != CheckInType.withoutGPS &&
                    waypoint.getCheckInType() != CheckInType.withQR &&
                    waypoint.getCheckInType() != CheckInType.withIBeacon &&
                    waypoint.getCheckInType() != CheckInType.withAR &&
                    waypoint.getCheckInType() != CheckInType.withPassword) {
                // Out of range: red button when the event is active, grey otherwise, and the
                // distance text is coloured red below.
                if (hasActiveEvent) {
                    checkInBtn.setImageResource(R.drawable.tg_btn_red);
                } else {
                    checkInBtn.setImageResource(R.drawable.tg_btn_grey);
                }
                isCheckinActive = false;
            } else {
                showRadius = false;
                if (hasActiveEvent) {
                    checkInBtn.setImageResource(R.drawable.tg_btn_green);
                } else {
                    checkInBtn.setImageResource(R.drawable.tg_btn_grey);
                }
            }

            TextView rangeText = activity.findViewById(R.id.quest_distance);
            int textColorId;
            TextView view;
            if (isCheckinActive) {
                textColorId = R.color.green;
            } else {
                textColorId = R.color.red;
            }

            rangeText.setTextColor(ContextCompat.getColor(activity, textColorId));

            // Out of range, the button only shows a "too far" alert with the current range instead
            // of checking in. With an inactive event no listener is set here;
            // setDetailsAccordingToState then calls setInactiveByEvent, which removes it.
            if (showRadius) {
                if (hasActiveEvent) {
                    checkInBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int currentRange = waypoint.getCurrentRange(false);
                            String msg = String.format(v.getContext().getString(R.string.quest_too_far), currentRange);
                            Util.showAlertOkayWithoutTitle(v.getContext(), msg);
                        }
                    });
                }

                if (quest != null) {
                    if (hasActiveEvent) {
                        // Voting quests get their own caption; other quests use the event's custom
                        // check-in caption, and waypoints without a quest use the standard
                        // check-in caption.
                        if (quest.getLsgType() != null && quest.getLsgType().equals(QuestType.voting)) {
                            view = activity.findViewById(R.id.quest_checkin_text);
                            view.setText(R.string.quest_aktiv_voting);
                        } else {
                            view = activity.findViewById(R.id.quest_checkin_text);
                            view.setText(customTaskCheckIn);
                        }
                    } else {
                        view = activity.findViewById(R.id.quest_checkin_text);
                        view.setText(R.string.quest_event_not_active);
                    }
                } else {
                    if (hasActiveEvent) {
                        view = activity.findViewById(R.id.quest_checkin_text);
                        view.setText(R.string.quest_checkin);
                    } else {
                        view = activity.findViewById(R.id.quest_checkin_text);
                        view.setText(R.string.quest_event_not_active);
                    }
                }
            } else {
                if (quest != null) {
                    if (hasActiveEvent) {
                        // In range with an active event, the button gets the check-in listener
                        // that matches the waypoint's check-in type.
                        checkInBtn.setOnClickListener(getQuestCheckInClickListener(waypoint, activity));
                        if (quest.getLsgType() != null && quest.getLsgType().equals(QuestType.voting)) {
                            view = activity.findViewById(R.id.quest_checkin_text);
                            view.setText(R.string.quest_aktiv_voting);
                        } else {
                            view = activity.findViewById(R.id.quest_checkin_text);
                            view.setText(customTaskCheckIn);
                        }
                    } else {
                        view = activity.findViewById(R.id.quest_checkin_text);
                        view.setText(R.string.quest_event_not_active);
                    }
                } else {
                    if (hasActiveEvent) {
                        checkInBtn.setOnClickListener(getQuestCheckInClickListener(waypoint, activity));
                        view = activity.findViewById(R.id.quest_checkin_text);
                        view.setText(R.string.quest_checkin);
                    } else {
                        view = activity.findViewById(R.id.quest_checkin_text);
                        view.setText(R.string.quest_event_not_active);
                    }
                }
            }

        } catch (Error | Exception e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Inactive waypoint: fixed caption, grey button without listener, countdown stopped. The
     * description or waypoint text is reloaded unless fixState is set.
     */
    private void setInactive(WaypointDB waypoint, Activity activity, boolean fixState) {
        ((TextView) activity.findViewById(R.id.quest_checkin_text)).setText(R.string.quest_inactive);
        disableCheckInBtn(activity);
        cancelTimer(activity);
        if (!fixState) {
            if (waypoint.getQuest() != null) {
                if (waypoint.getQuest().getDescription() != null) {
                    fillWebViewWithText(activity, waypoint.getQuest().getDescription());
                }
            } else {
                if (waypoint.getText() != null) {
                    fillWebViewWithText(activity, waypoint.getText());
                }
            }
        }
    }

    /**
     * Listener of the check-in button in the checked-in, solved and failed states. The countdown
     * calls timeIsUp on it. setCheckedIn reuses it on fixed-state refreshes, and onPause and
     * fillViewForcingDescription set it to null so it is rebuilt.
     */
    private BaseQuestClickListener baseQuestClickListener;

    /**
     * Solved waypoint: grey button whose listener opens the after-answer screen, countdown
     * stopped, description and task shown together unless fixState is set.
     */
    private void setSolved(WaypointDB waypoint, Activity activity, boolean fixState) {
        if (waypoint == null)
            return;

        String text = activity.getString(R.string.quest_solved);

        // With a quest, a non-empty right-answer text switches the caption to the custom
        // after-answer text, or to the voting variant for voting quests. Without such a text, only
        // voting quests get a different caption.
        if (waypoint.getQuest() != null) {
            if (!waypoint.getQuest().getAfterAnswerRight().isEmpty()) {
                text = customTaskAAC;
                if (waypoint.getQuest().getLsgType().equals(QuestType.voting)) {
                    text = activity.getString(R.string.quest_after_answer_voting);
                }
            } else if (waypoint.getQuest().getLsgType().equals(QuestType.voting)) {
                text = activity.getString(R.string.quest_solved_voting);
            }
        }
        ((TextView) activity.findViewById(R.id.quest_checkin_text)).setText(text);

        ((ImageView) activity.findViewById(R.id.quest_checkin_button)).setImageResource(R.drawable.tg_btn_grey);

        baseQuestClickListener = getAfterAnswerClickListener(waypoint);
        setCheckInBtnListener(activity, baseQuestClickListener);
        cancelTimer(activity);
        if (!fixState) {
            fillWebViewWithText(activity, getDescriptionAndTask(waypoint));
        }
    }

    /**
     * Failed waypoint: handled like setSolved, except that the custom after-answer caption is used
     * when the wrong-answer text is non-empty, with no voting variant.
     */
    private void setFozzled(WaypointDB waypoint, Activity activity, boolean fixState) {
        if (waypoint == null)
            return;

        String text = activity.getString(R.string.quest_failed);
        if (waypoint.getQuest() != null) {
            if (!waypoint.getQuest().getAfterAnswerWrong().isEmpty()) {
                text = customTaskAAC;
            }
        }

        ((TextView) activity.findViewById(R.id.quest_checkin_text)).setText(text);
        ((ImageView) activity.findViewById(R.id.quest_checkin_button)).setImageResource(R.drawable.tg_btn_grey);

        baseQuestClickListener = getAfterAnswerClickListener(waypoint);
        setCheckInBtnListener(activity, baseQuestClickListener);
        cancelTimer(activity);
        if (!fixState) {
            fillWebViewWithText(activity, getDescriptionAndTask(waypoint));
        }
    }

    /**
     * Checked-in (task) state. Unless fixState is set, it reloads task text and task gallery. It
     * sets caption and solve listener by solution type, and for a time limit starts or expires the
     * countdown from the stored check-in time. Errors are logged only.
     */
    private void setCheckedIn(final WaypointDB waypoint, Activity activity, boolean fixState) {
        try {
            if (activity == null)
                return;
            QuestDB questDB = waypoint.getQuest();

            if (!fixState) {
                // Gallery and video are cleared before the task content is loaded, so description
                // pictures and players do not remain visible.
                clearGallery(activity.getWindow().getDecorView());
                clearVideo();

                if (questDB != null) {
                    if (questDB.getTask() != null) {
                        fillWebViewWithText(activity, questDB.getTask());
                    }

                    ArrayList<String> pictureNames = questDB.getTaskPictures();

                    if (pictureNames != null && pictureNames.size() > 0) {
                        ImageGalleryAdapter adapter = new ImageGalleryAdapter(activity, waypoint.getWaypointId(), pictureNames, setImageDetailsCallback(activity));

                        initGallery(activity, adapter, pictureNames.size());
                    }
                } else {
                    if (waypoint.getText() != null) {
                        fillWebViewWithText(activity, waypoint.getText());
                    }
                }
            }

            ((ImageView) activity.findViewById(R.id.quest_checkin_button)).setImageResource(R.drawable.tg_btn_green);

            if (questDB != null) {
                // QR solution quests show the QR view and, when the activity implements
                // View.OnClickListener, register the activity on the button.
                if (questDB.getLsgType() == QuestType.qr) {
                    activity.findViewById(R.id.quest_qr).setVisibility(View.VISIBLE);
                    if (activity instanceof View.OnClickListener) {
                        setCheckInBtnListener(activity, (View.OnClickListener) activity);
                    } else {
                        Log.w(LOG_TAG, "f\u00fcr QR-Button konnte keine Clicklistener erstellt werden");
                    }
                } else {
                    activity.findViewById(R.id.quest_qr).setVisibility(View.GONE);
                }

                if (questDB.getLsgType() != null && questDB.getLsgType().equals(QuestType.voting)) {
                    ((TextView) activity.findViewById(R.id.quest_checkin_text)).setText(R.string.quest_solve_voting);
                } else {
                    ((TextView) activity.findViewById(R.id.quest_checkin_text)).setText(customTaskSolve);
                }

            } else {
                ((TextView) activity.findViewById(R.id.quest_checkin_text)).setText(customTaskPass);
            }

            // On fixed-state refreshes such as location updates the existing listener is kept, so
            // any state it holds survives; a new one is built only for a full refill or when none
            // exists.
            if (!fixState || baseQuestClickListener==null) {
                baseQuestClickListener = getCheckedInClickListener(waypoint);
            }
            setCheckInBtnListener(activity, baseQuestClickListener);

            if (waypoint.getAnswerTimeLimit() > 0) {
                // Checks the flag so that repeated refreshes during a running countdown do not set
                // up a second timer or reset the seek bar.
                if (!timerIsRunning.get()) {
                    // start timer, if not any timer is running; no matter which solve Task is set
                    long nowTime;
                    long dbStamp = waypoint.getQuestCheckinTimeStamp();
                    // Uses the stored check-in time when there is one. Otherwise it takes the
                    // current server time and stores it on the waypoint, so the next refresh
                    // counts from the same moment.
                    if (dbStamp > 0) {
                        nowTime = dbStamp;
                    } else {
                        nowTime = EventPreference.getInstance().getCurrentServerTimeStamp(activity);
                        waypoint.setQuestCheckinTime(nowTime);
                    }

                    final SeekBarWithText questSeekBar = activity.findViewById(R.id.quest_seek_bar);
                    final TextView questTimeTextView = activity.findViewById(R.id.quest_seek_bar_time);

                    // The time limit is in seconds and 300 ms are added. Example: a limit of 30
                    // gives 30 * 1000 + 300 = 30300 ms.
                    long totalMS = waypoint.getAnswerTimeLimit() * 1000 + 300;

                    setUpSeekbar(questSeekBar, questTimeTextView, totalMS);
                    setUpCountdownTimer(totalMS, questSeekBar, waypoint, activity);

                    long serverTimeNow = EventPreference.getInstance().getCurrentServerTimeStamp(activity);
                    // Elapsed time since check-in by the server clock. Example: checked in 10000
                    // ms ago with a total of 30300 gives delta 10000, so the timer starts with
                    // 10000 ms already passed.
                    long delta = serverTimeNow - nowTime;

                    // Time already used up, for example after the app was paused: timeIsUp is
                    // called at once, but only while the waypoint is still active, and the running
                    // flag stays false.
                    if (delta >= totalMS) {
                        if (waypoint.getStatus().equals(WaypointStatus.aktiv)) {
                            baseQuestClickListener.timeIsUp();
                        }
                    } else {
                        // cdTimer can be null here if setUpCountdownTimer returned early; the
                        // running flag and seek bar are still set below.
                        if (cdTimer != null) {
                            cdTimer.startWithPassedTime(delta);
                        }

                        timerIsRunning.set(true);
                        if (activity.findViewById(R.id.quest_seek_bar_view) != null) {
                            activity.findViewById(R.id.quest_seek_bar_view).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Error | Exception e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * The seek bar's maximum is the total time in ms, capped at Integer.MAX_VALUE because setMax
     * takes an int.
     */
    private void setUpSeekbar(final SeekBarWithText questSeekBar, final TextView questTimeTextView, long totalMS) {
        if (totalMS > Integer.MAX_VALUE) {
            questSeekBar.setMax(Integer.MAX_VALUE);
        } else {
            questSeekBar.setMax((int) totalMS);
        }
        questSeekBar.setTextView(questTimeTextView);
        // Consumes every touch so the player cannot drag the countdown bar.
        questSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Used when the event is not active: switches the view state to INACTIVE without keeping web
     * text, sets the not-active caption and disables the button.
     */
    private void setInactiveByEvent(Activity activity) {
        if (activity == null) {
            return;
        }
        if (activity instanceof IViewStateHolder) {
            ((IViewStateHolder) activity).setViewState(WaypointDetailsViewState.INACTIVE, false);
        }
        ((TextView) activity.findViewById(R.id.quest_checkin_text)).setText(R.string.quest_event_not_active);
        disableCheckInBtn(activity);
    }

    /**
     * Builds the timer but does not start it; setCheckedIn starts it with the elapsed time. If a
     * timer already exists, nothing is built, so the existing one keeps its seek bar and waypoint.
     */
    private void setUpCountdownTimer(long totalMS, final SeekBarWithText questSeekBar, final WaypointDB waypoint, final Activity activity) {
        if (cdTimer != null) {
            // is already running
            return;
        }

        cdTimer = new FlexibleTimer(totalMS, COUNT_DOWN_INTERVAL) {

            @Override
            public void onTick(final long millisUntilFinished) {
                // Progress is the remaining time in ms, so the bar runs down toward zero.
                questSeekBar.setProgress((int) millisUntilFinished);
                // Stops the countdown as soon as the waypoint leaves the active status, for
                // example after it was solved.
                if (!waypoint.getStatus().equals(WaypointStatus.aktiv)) {
                    cancelTimer(activity);
                }
            }

            @Override
            public void onFinish() {
                questSeekBar.setProgress(0);
                // The timer is cancelled before timeIsUp is called, so cdTimer is null and the
                // seek bar is hidden when the listener reacts.
                cancelTimer(activity);
                if (baseQuestClickListener != null) {
                    baseQuestClickListener.timeIsUp();
                }
            }
        };
    }

    /**
     * Safe to call repeatedly: it cancels and releases the timer if one exists and hides the seek
     * bar container if the layout has one. The running flag is left to the callers.
     */
    private void cancelTimer(Activity activity) {
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        if (activity != null && activity.findViewById(R.id.quest_seek_bar_view) != null) {
            activity.findViewById(R.id.quest_seek_bar_view).setVisibility(View.GONE);
        }
    }

    /**
     * Text for solved and failed waypoints: the quest description and task joined by "[br][br]",
     * or the waypoint text when there is no quest.
     */
    private String getDescriptionAndTask(WaypointDB waypoint) {
        String text = "";
        if (waypoint.getQuest() == null) {
            text += waypoint.getText();
        } else {
            text = waypoint.getQuest().getDescription() + "[br][br]" + waypoint.getQuest().getTask();
        }
        return text;
    }

    /**
     * Greys out the check-in button and removes its click listener; errors such as a missing
     * button are logged only.
     */
    private void disableCheckInBtn(final Activity activity) {
        try {
            if (activity == null)
                return;
            ((ImageView) activity.findViewById(R.id.quest_checkin_button)).setImageResource(R.drawable.tg_btn_grey);
            setCheckInBtnListener(activity, null);
        } catch (Error | Exception e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * A null listener removes click handling from the check-in button.
     */
    private void setCheckInBtnListener(Activity activity, View.OnClickListener clickListener) {
        if (activity != null) {
            activity.findViewById(R.id.quest_checkin_button).setOnClickListener(clickListener);
        }
    }

    /**
     * Chooses the solve listener by solution type: text and open share one, mc and open_mc share
     * one, and foto, video, voting, qr and ar each have their own. A type not listed leaves the
     * result null; a waypoint without a quest gets the pass listener.
     */
    private BaseQuestClickListener getCheckedInClickListener(WaypointDB waypoint) {
        if (waypoint == null) {
            return null;
        }
        QuestDB questDB = waypoint.getQuest();
        BaseQuestClickListener listener = null;
        Activity currentActivity = ActivityUtil.getCurrentActivity();
        if (questDB != null) {
            switch (questDB.getLsgType()) {
                case text:
                case open:
                    listener = new QuestSolveTextClickListener(waypoint.getWaypointId(), currentActivity);
                    break;
                case mc:
                case open_mc:
                    listener = new QuestSolveMultipleChoiceClickListener(waypoint.getWaypointId(), currentActivity);
                    break;
                case foto:
                    listener = new QuestSolvePhotoClickListener(waypoint.getWaypointId(), currentActivity);
                    break;
                case video:
                    listener = new QuestSolveVideoClickListener(waypoint.getWaypointId(), currentActivity);
                    break;
                case voting:
                    listener = new QuestSolveVotingClickListener(waypoint.getWaypointId(), currentActivity);
                    break;
                case qr:
                    listener = new QuestSolveQRClickListener(waypoint.getWaypointId(), currentActivity);
                    break;
                case ar:
                    listener = new QuestSolveARClickListener(waypoint.getWaypointId(), currentActivity);
                    break;
            }
        } else {
            listener = new WaypointPassClickListener(waypoint.getWaypointId(), currentActivity);
        }

        return listener;
    }

    /**
     * After-answer listener used by the solved and failed states; null only for a null waypoint.
     */
    private BaseQuestClickListener getAfterAnswerClickListener(WaypointDB waypoint) {
        if (waypoint == null) {
            return null;
        }

        Activity currentActivity = ActivityUtil.getCurrentActivity();
        return new AfterAnswerClickListener(waypoint.getWaypointId(), currentActivity);
    }

    /**
     * QR, AR and password check-ins get their special listener only while no check-in has
     * happened: no check-in time on the waypoint, a game log entry without a check-in, and no QR
     * check-in done. Otherwise they fall back to the standard listener.
     */
    private AbstractQuestCheckInClickListener getQuestCheckInClickListener(WaypointDB waypoint, Activity activity) {
        if (waypoint == null) {
            return null;
        }
        Activity currentActivity = ActivityUtil.getCurrentActivity();
        GameLog thisGamelog = GameLogPreference.getInstance().getGamelogOfWaypointOrCreateANewEntry(waypoint);
        if (CheckInType.withQR == waypoint.getCheckInType()) {
            if ((waypoint.getQuestCheckinTimeDate() == null) && (thisGamelog != null) && (thisGamelog.getCheckin() == null) && !thisGamelog.isQrCheckInDone()) {
                return new QRCodeQuestCheckInClickListener(waypoint.getWaypointId(), currentActivity);
            }
        } else if (CheckInType.withIBeacon == waypoint.getCheckInType() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new IBeaconCheckInClickListener(waypoint.getWaypointId(), currentActivity);
        } else if (CheckInType.withAR == waypoint.getCheckInType()) {
            if ((waypoint.getQuestCheckinTimeDate() == null) && (thisGamelog != null) && (thisGamelog.getCheckin() == null) && !thisGamelog.isQrCheckInDone()) {
                return new ARQuestCheckInClickListener(waypoint.getWaypointId(), currentActivity);
            }
        } else if (CheckInType.withPassword == waypoint.getCheckInType()) {
            if ((waypoint.getQuestCheckinTimeDate() == null) && (thisGamelog != null) && (thisGamelog.getCheckin() == null) && !thisGamelog.isQrCheckInDone()) {
                return new PWQuestCheckInClickListener(waypoint.getWaypointId(), currentActivity);
            }
        }

        return new StandardQuestCheckInClickListener(waypoint.getWaypointId(), currentActivity);
    }

    @Override
    public boolean onLinkClicked(String url) {
        return false;
    }

    /**
     * Loads the text into the web view with the app's text colour and keeps the returned strings
     * for onPageFinished. Below API level 16 it also configures the native YouTube player with the
     * embedded link, or with an empty link when the text has none.
     */
    private void fillWebViewWithText(final Activity activity, final String text) {
        final View baseView = activity.getWindow().getDecorView();
        base64Strings = WebViewUtil.fillWebViewWithText(activity, baseView, text, activity.getString(R.string.app_webview_text_color));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (WebViewUtil.hasYoutubeIframe(text)) {
                String youTubeLink = WebViewUtil.findYoutubeLink(text);
                WebViewUtil.configureYouTubePlayer(activity.getWindow().getDecorView(), youTubeLink);
            } else {
                WebViewUtil.configureYouTubePlayer(activity.getWindow().getDecorView(), "");
            }
        }
        // Invalidates the whole window view so the new content is drawn.
        baseView.invalidate();
    }

    @Override
    public String addToHtmlHeader() {
        return "";
    }
}
