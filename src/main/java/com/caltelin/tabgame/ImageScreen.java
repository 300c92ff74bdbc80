package com.caltelin.tabgame;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.timer.FlexibleTimer;
import com.caltelin.tabgame.viewadapter.FullScreenImageAdapter;
import com.caltelin.tabgame.viewadapter.WaypointDetailsAdapter;
import com.caltelin.tabgame.views.SeekBarWithText;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Used to show all pictures of a waypoint/event (if there are any) and
 * optionally the quest seekbar (if required)
 */
public class ImageScreen extends AbstractServiceActivity {

    /**
     * Key for Bundle, defines which image is to be initially shown.
     */
    public static final String PARAM_POSITION = "PARAM_POSITION";

    /**
     * Key for Bundle, defines the local path of the images to load.
     */
    public static final String PARAM_FILEPATHS = "PARAM_FILEPATHS";

    /**
     * Key for Bundle, defines the baseurl of the event images.
     */
    public static final String PARAM_BASE_URL = "PARAM_BASE_URL";

    /**
     * Key for Bundle, defines whether it is an image file of a waypoint /task (value not zero) or an event (value = 0).
     */
    public static final String PARAM_WAYPOINT_ID = "PARAM_WAYPOINT_ID";

    private static final String LOG_TAG = ImageScreen.class.getCanonicalName();

    private ViewPager viewPager;

    private Integer waypointId;

    private FlexibleTimer cdTimer;
    private SeekBarWithText questSeekBar;
    private TextView questSeekBarText;
    private View seekbarView;

    /**
     * Set once a countdown has been started, so that later onResume calls do not start a second
     * one for the same waypoint.
     */
    private AtomicBoolean timerIsRunning = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);

        viewPager = (ViewPager) findViewById(R.id.pager);
        seekbarView = findViewById(R.id.quest_seek_bar_view);
        questSeekBar = (SeekBarWithText) findViewById(R.id.quest_seek_bar);
        questSeekBarText = (TextView) findViewById(R.id.quest_seek_bar_time);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkIfTimeShouldStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The countdown is stopped and the bar hidden while paused. onResume rebuilds the timer
        // from the check-in time, so the remaining time stays correct.
        cancelTimer();
    }

    private void init() {
        final Intent showImageIntent = getIntent();
        final int position = showImageIntent.getIntExtra(PARAM_POSITION, 0);
        // An absent extra gives 0, which selects event images below and finds no waypoint for the
        // quest timer.
        waypointId = showImageIntent.getIntExtra(PARAM_WAYPOINT_ID, 0);

        final ArrayList<String> filePathList = showImageIntent.getStringArrayListExtra(PARAM_FILEPATHS);
        final String baseUrl = showImageIntent.getStringExtra(PARAM_BASE_URL);

        final FullScreenImageAdapter adapter;
        if (waypointId.equals(0)) {
            // game images
            adapter = new FullScreenImageAdapter(ImageScreen.this, filePathList, baseUrl, "/caltelin/picture/event/");
        } else {
            // quest(/task) images
            adapter = new FullScreenImageAdapter(ImageScreen.this, filePathList, baseUrl, "/caltelin/picture/raetsel/");
        }

        viewPager.setAdapter(adapter);

        if(adapter.getCount() >= position) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Checks whether the time to process a quest has started and the remaining time is taken into account.
     */
    private void checkIfTimeShouldStart() {
        // Without a matching waypoint there is no time limit, so no timer and no seekbar are
        // shown.
        final WaypointDB waypoint = TGWaypointList.getInstance().getById(waypointId);
        if(waypoint == null) {
            return;
        }

        if (waypoint.getAnswerTimeLimit() > 0
                && waypoint.getQuestCheckinTimeStamp() > 0L
                && !timerIsRunning.get()) {

            final long checkinTS = waypoint.getQuestCheckinTimeStamp();
            // time limit in seconds converted to millis, plus a small tolerance
            final long timeOut = waypoint.getAnswerTimeLimit() * 1000 + 300;
            // The bar's max must be set before the timer starts, because onTick writes the
            // remaining millis as progress.
            setUpSeekbar(questSeekBar, questSeekBarText, timeOut);
            // Does nothing if a timer already exists. cancelTimer clears the field, so after a
            // pause a new timer is created here.
            setUpCountdownTimer(timeOut, questSeekBar, waypoint);

            final long currentTS = EventPreference.getInstance().getCurrentServerTimeStamp(ImageScreen.this);
            // Both timestamps are server time, so the elapsed time does not depend on the device
            // clock.
            final long passedTime = currentTS - checkinTS;

            // If the limit has already passed, the timer is created but never started and the bar
            // stays hidden.
            if(passedTime < timeOut) {
                if(cdTimer != null) {
                    cdTimer.startWithPassedTime(passedTime);
                }
                timerIsRunning.set(true);
                // only show bar in this case
                if (seekbarView != null) {
                    seekbarView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setUpSeekbar(final SeekBarWithText bar, final TextView barText, final long maxValue) {
        // setMax only takes an int, so larger values are clamped.
        if (maxValue > Integer.MAX_VALUE) {
            bar.setMax(Integer.MAX_VALUE);
        } else {
            bar.setMax((int) maxValue);
        }
        bar.setTextView(barText);

        // Consuming every touch makes the bar read-only. It only displays the remaining time.
        bar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void setUpCountdownTimer(final long millisInFuture, final SeekBarWithText questSeekBar, final WaypointDB waypoint) {
        // if a timer is already running, don't start a new one
        if (cdTimer != null) {
            return;
        }

        cdTimer = new FlexibleTimer(millisInFuture, WaypointDetailsAdapter.COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress counts down from the bar's max toward 0.
                questSeekBar.setProgress((int) millisUntilFinished);

                // The countdown ends early as soon as the waypoint is no longer active.
                if(!waypoint.getStatus().equals(WaypointStatus.aktiv)) {
                    cancelTimer();
                }
            }

            @Override
            public void onFinish() {
                questSeekBar.setProgress(0);
                cancelTimer();
            }
        };
    }

    /**
     * Cancels the timer process.
     */
    private void cancelTimer() {
        // Clearing the field lets setUpCountdownTimer create a fresh timer on the next resume.
        if(cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
        timerIsRunning.set(false);
        if (seekbarView != null) {
            seekbarView.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getActivityTitle() {
        return null;
    }
}
