package com.caltelin.tabgame;

import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.caltelin.tabgame.activities.BrandableNestedActivity;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.interfaces.IViewStateHolder;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointDetailsViewState;
import com.caltelin.tabgame.model.lists.LoadingBehavior;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.system.TTS;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.DisplayQRCodeController;
import com.caltelin.tabgame.viewadapter.WaypointDetailsAdapter;

import java.io.Serializable;

public class Quest extends BrandableNestedActivity<Serializable> implements View.OnClickListener, View.OnLongClickListener, IWaypointResponseCallback,
		IViewStateHolder {

	/**
	 * Integer parameter of quest_id to be used in start Intent
	 */
	public static final String PARAM_IN_WAYPOINT_ID = "waypointId";

	/**
	 * Boolean extra. When true, the previous and next buttons are hidden in onResume.
	 */
	public static final String PARAM_WAYPOINT_IS_HIDDEN = "PARAM_WAYPOINT_IS_HIDDEN";
	/**
	 * Key used only in the saved instance state, never in the start intent.
	 */
	public static final String PARAM_VIEW_STATE = "PARAM_VIEW_STATE";

	/**
	 * id of the waypoint shown
	 */
	private int waypointId = 0;

	/**
	 * indicating activity was started with hidden waypoint
	 * this would not show any navigation buttons nor would lead
	 * to next or previous waypoint
	 */
	private boolean isHidden = false;

	private TextView points;

	/***
	 * adapter rendering the waypoint details
	 */
	private WaypointDetailsAdapter waypointDetailsAdapter;

	/**
	 * sets default view state to active description
	 */
	private WaypointDetailsViewState viewState = WaypointDetailsViewState.ACTIVE_DESCRIPTION;

	/***
	 * decor view holding all buttons and fields of the layout
	 */
	private View view = null;

	/**
	 * Encapsulates handling of text to speech
	 */
	private TTS myTTS;

	/**
	 * For easy on off switching tts in products
	 */
	private boolean useTTS = true;

	/**
	 * true after speaking was stopped by a long click
	 */
	private boolean ttsStopped = false;

	private static final String LOG_TAG = Quest.class.getName();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// enable hardware acceleration where available
		if (Build.VERSION.SDK_INT >= 16) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		setContentView(R.layout.quest);

		points = (TextView) findViewById(R.id.quest_header_points);

		/***
		 * possible waypoint id passed from previous intent
		 */
		Bundle extras = getIntent().getExtras();
		// Without extras, waypointId stays 0 and onResume closes the activity.
		if (extras != null) {

			// try to retrieve waypoint id, defaults to zero
			waypointId = extras.getInt(PARAM_IN_WAYPOINT_ID);
			isHidden = extras.getBoolean(PARAM_WAYPOINT_IS_HIDDEN, false);
		}
		Log.i(LOG_TAG, "Selected waypointId: " + waypointId);

		if (useTTS) {
			myTTS = new TTS(this);
			//disabling the tts button until tts is loaded
			findViewById(R.id.header_tts).setEnabled(false);
			myTTS.startUp(new Runnable() {
				@Override
				public void run() {

					//Enabling the tts button when tts is loaded
					findViewById(R.id.header_tts).setEnabled(true);
				}
			});
		} else {
			findViewById(R.id.header_tts).setVisibility(View.GONE);
		}


	}

	@Override
	protected void onResume() {
		super.onResume();

		// 0 means no valid waypoint was passed or restored, so nothing is rendered and the
		// activity closes.
		if (waypointId == 0) {
			Log.e(LOG_TAG, "----For some reason the waypoint id was 0. This should not happen");
			finish();
	
			
		} else {
			points.setText(EventPreference.getInstance().getPointsName(this));
	
			// add all possible event listeners
			setListeners(this);
			setWaypointListResponseClb(this);

			// Do any initialization that care about external data
			// or when this activity is active again
			initQuest();
	
			//Hiding the forward and backwards navigation buttons from the activity when it was opened from a hidden waypoint (dazugezogen)
			if (isHidden) {
				// INVISIBLE keeps the buttons' layout space, so the remaining header does not
				// shift.
				findViewById(R.id.quest_previous).setVisibility(View.INVISIBLE);
				findViewById(R.id.quest_next).setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// no more event listening if paused
		setListeners(null);

		// The adapter is created lazily in initView. It is still null if the list was empty or
		// never loaded.
		if (waypointDetailsAdapter != null) {
			waypointDetailsAdapter.onPause(this);

			waypointDetailsAdapter.emptyWebView();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// clean up tts
		if (useTTS && myTTS != null) {
			myTTS.shutdown();
		}
	}

	/**
	 * prepare transfer of state from one instance to another
	 * after rotation or pause / finish
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			savedInstanceState.putInt(PARAM_IN_WAYPOINT_ID, waypointId);
			savedInstanceState.putSerializable(PARAM_VIEW_STATE, viewState);
		}
	}

	/**
	 * restore transfered data from previous instance
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			// onRestoreInstanceState runs after onCreate, so the restored id replaces the intent
			// extra. This keeps a waypoint reached via next or previous.
			waypointId = savedInstanceState.getInt(PARAM_IN_WAYPOINT_ID);
			viewState = (WaypointDetailsViewState) savedInstanceState.getSerializable(PARAM_VIEW_STATE);
		}
	}

	/**
	 * Returns the title for this activity to show on the action bar.
	 */
	@Override
	protected String getActivityTitle() {
		return getString(R.string.activity_title_quest);
	}

	@Override
	public void onClick(View v) {
		Util.singleButtonVibration(v.getContext());

		// showing qr code
		if (v.getId() == R.id.quest_qr) {

			try {

				new DisplayQRCodeController(this).execute();

			} catch (UseCaseControllerException e) {
				Util.showErrorAlert(e, this);
			}

			// starting ar activity
		} else if (v.getId() == R.id.quest_ar) {

			// start ar without any id
			Intent i = new Intent(this, ARActivity.class);
			startActivity(i);

			// to the next waypoint
		} else if (v.getId() == R.id.quest_next) {

			// Reset to the description before changing the id, so the new waypoint opens on its
			// description.
			setViewState(WaypointDetailsViewState.ACTIVE_DESCRIPTION, false);
			waypointId = TGWaypointList.getInstance().getNextWaypointId(waypointId);

			initQuest();
			// to the previous waypoint
		} else if (v.getId() == R.id.quest_previous) {

			setViewState(WaypointDetailsViewState.ACTIVE_DESCRIPTION, false);
			waypointId = TGWaypointList.getInstance().getPreviousWaypointId(waypointId);

			initQuest();

			// pause, continue speaking
		} else if (v.getId() == R.id.header_tts) {

			// The speech text is refreshed before toggling, so playback uses the text of the
			// current waypoint and view state.
			checkTextToSpeak();

			// button was not stopped before, do speaking
			if (!ttsStopped) {

				textToSpeech();
			}

			// reset stop state
			ttsStopped = false;
		}

	}

	@Override
	public boolean onLongClick(View v) {
		Util.singleButtonVibration(v.getContext());

		// stop at any time
		if (v.getId() == R.id.header_tts && useTTS && myTTS != null) {
			myTTS.stop();

			// set stop state
			ttsStopped = true;
		}

		// Returning false leaves the long press unconsumed, so onClick still fires on release.
		// ttsStopped makes that click skip speaking and then resets the flag.
		return false;
	}

	// retrieve waypoints as base for rendering
	@Override
	public void onWaypointListRetrieved(TGWaypointList waypointList) {
		Log.v(LOG_TAG, "onWaypointListRetrieved: " + waypointList);

		// force the description unless the task is shown
		if (getViewState() == WaypointDetailsViewState.ACTIVE_TASK) {
			initView(false, false);
		} else {
			initView(true, false);
		}
	}

	@Override
	public void errorRetrievingWaypointList(ErrorResponse response) {
		// nothing to do
	}

	@Override
	public void onBackPressed() {
		// grab possibly solved combat spot by id
		WaypointDB detail = TGWaypointList.getInstance().getById(waypointId);

		// true, if combat spot task is shown and
		// has a quest
		if (detail != null && getViewState() == WaypointDetailsViewState.ACTIVE_TASK && detail.getQuest() != null) {

			Util.singleButtonVibration(this);

			// switch to details page (starting state)
			setViewState(WaypointDetailsViewState.ACTIVE_DESCRIPTION, false);

			initView(true, false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);

		// get hold of updated custom distance from place
		reloadListAfterDistanceUpdate();
	}

	@Override
	public void onUpdateDistance(Location currentLocation) {
		super.onUpdateDistance(currentLocation);

		// get hold of updated default distance from place
		// and cached list response
		reloadListAfterDistanceUpdate();
	}

	@Override
	public void scanIntervalStopped() {
		// Handled as a distance update with no location.
		onUpdateDistance(null);
	}

	/**
	 * Use it to override this in branding apps.
	 *
	 * @return the id to the suitable drawable resource
	 */
	@Override
	public int getDefaultBrackgroundDrawableId() {
		return R.drawable.back_default2;
	}

	@Override
	public int getVisibilityOfFooterForDefaultBranding() {
		return View.GONE;
	}

	/**
	 * retrieves the waypoint list if empty and updates the
	 * location based parts of the view
	 */
	private void reloadListAfterDistanceUpdate() {

		// Loads the list only if it is empty. On success only the location-based parts are
		// refreshed, never the whole view.
		TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadListIfEmpty, new IWaypointResponseCallback() {

			@Override
			public void onWaypointListRetrieved(TGWaypointList waypointList) {
				initView(false, true);
			}

			@Override
			public void errorRetrievingWaypointList(ErrorResponse response) {
				// might contain error code obstacle
				// which should not be allowed
				// to prevent view from switching into
				// description view
				Log.e(LOG_TAG, "quest.errorRetrievingWaypointList");
			}

		}, this);
	}

	/*****************************************************************************************************************************************
	 * DETAILS VIEW RELEVANT METHODS
	 *****************************************************************************************************************************************/

	@Override
	public WaypointDetailsViewState getViewState() {
		return this.viewState;
	}

	@Override
	public void setViewState(WaypointDetailsViewState viewState, boolean isLongDescription) {
		this.viewState = viewState;

		// read text out loud
		if (!isLongDescription) {
			checkTextToSpeak();
		}
	}


	@Override
	public void combatSpotHasBeenSolvedBySomeone() {

		// try to get point to details view
		WaypointDB waypoint = TGWaypointList.getInstance().getById(waypointId);

		// Hidden waypoints are kept apart from the main list, so they are checked second. The
		// alert appears only if the id is in neither list.
		if (waypoint == null) {

			waypoint = TGWaypointList.getInstance().getHiddenWaypointById(waypointId);
		}


		if (waypoint == null) {

			// notify user about point solved by others
			Util.showAlertOkay(this, getString(R.string.error_code_combat_spot_already_solved), getString(R.string.error_code_combat_spot_already_solved_title),
					new MyEvent() {

						@Override
						public void call() {
							// Closes only after the user confirms. Back does not dismiss this
							// alert.
							Quest.this.finish();
						}
					}, /* onBackButtonPressed = */false);
		}
	}

	/******************************************************************************************************************************************
	 * DETAILS VIEW RENDERING
	 *******************************************************************************************************************************************/

	/**
	 * fills the view with the contents of the current waypoint
	 *
	 * @param refreshView       force overwriting view based on active/inactive
	 * @param onResumeAndChangedDistance forcing update of location based parts
	 */
	public void initView(final boolean refreshView, final boolean onResumeAndChangedDistance) {

		// no view rendering if list is empty
		if (TGWaypointList.getInstance().getWaypointList().size() <= 0) {

			return;
		}

		// The decor view is cached, and the adapter is created and bound to it only once.
		if (view == null) {
			view = getWindow().getDecorView();
		}

		// fill view with content
		if (waypointDetailsAdapter == null) {

			waypointDetailsAdapter = new WaypointDetailsAdapter(this);
			waypointDetailsAdapter.initView(view);
		}

		// nothing to render for waypoints that are not visible
		if (!WaypointDetailsAdapter.isVisible(waypointId)) {

			return;
		}

		// A distance update takes precedence over refreshView when both are true.
		if (onResumeAndChangedDistance) {

			// control distance fields on the activity level for useability
			// in normal as well as expandable list view
			TGWaypointList.getInstance().updateDistance(getCurrentLocation());

			waypointDetailsAdapter.updateViewByLocation(waypointId, this, this.viewState);

		} else if (refreshView) {
			// rebuilds the view to prevent for example empty webviews
			waypointDetailsAdapter.fillViewForcingDescription(waypointId, this);

		} else {

			waypointDetailsAdapter.fillView(waypointId, this);
		}

	}


	public void updateView(Integer waypointId, boolean usePercentage) {
		// Does nothing until initView has created the adapter.
		if (waypointDetailsAdapter != null) {

			waypointDetailsAdapter.updateWaypoint(waypointId, this, usePercentage);
		}
	}

	/*****************************************************************************************************************************************
	 * HELPER METHODS
	 *****************************************************************************************************************************************/

	private void initQuest() {

		// initialize quest start
		TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadListIfEmpty, this, this);
	}

	private void setListeners(Quest quest) {

		findViewById(R.id.quest_ar).setOnClickListener(quest);
		findViewById(R.id.quest_qr).setOnClickListener(quest);
		findViewById(R.id.quest_next).setOnClickListener(quest);
		findViewById(R.id.quest_previous).setOnClickListener(quest);
		findViewById(R.id.header_tts).setOnClickListener(quest);
		findViewById(R.id.header_tts).setOnLongClickListener(quest);
	}

	/*****************************************************************************************************************************************
	 * TEXT TO SPEAK RELEVANT METHODS
	 *****************************************************************************************************************************************/

	private void checkTextToSpeak() {

		// TTS may be switched off or not yet created.
		if (useTTS && myTTS != null && waypointDetailsAdapter != null) {

			myTTS.checkIfSpeechHasChanged(waypointDetailsAdapter.getSpeechText(waypointId, getViewState()));
		}

	}

	private void textToSpeech() {

		if (useTTS && myTTS != null) {

			// The same button toggles between pause and speak.
			if (myTTS.isSpeaking()) {

				myTTS.pause();

			} else {

				myTTS.speak();
			}
		}
	}
}
