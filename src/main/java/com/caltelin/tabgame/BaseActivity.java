/*
 * Base Android activity that ties each screen's lifecycle to app-wide services. At creation it
 * records the current activity in ActivityUtil and checks for an earlier crash. On resume it
 * reconnects the web socket, starts the JSON queue and replays unread operator calls from the
 * local chat database. While resumed it listens for socket messages and turns "opcall" messages
 * into operator alerts on the UI thread. Static timers shared by all subclasses drive a periodic
 * event update and a repeating demo-mode dialog, and each start method stops any existing timer so
 * at most one of each runs. It also opens a ChatDBHelper per call to count, mark seen or delete
 * chat and opcall rows, gates actions behind privacy-policy acceptance, loads the event list with
 * login and cache fallback, and strips drawables and listeners from the view tree on destroy.
 */
package com.caltelin.tabgame;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvario.espotowebsocket.interfaces.IOnSocketMessage;
import com.dorvario.espotowebsocket.interfaces.ISocketObserver;
import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.callbacks.MyResponseEvent;
import com.caltelin.tabgame.client.EventsClient;
import com.caltelin.tabgame.client.JsonClientQueue;
import com.caltelin.tabgame.database.ChatDBHelper;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.lists.interfaces.IWaypointResponseCallback;
import com.caltelin.tabgame.preferences.EventListPreference;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EventListResponse;
import com.caltelin.tabgame.response.EventListResponseFactory;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.system.WebViewUtil;
import com.caltelin.tabgame.timer.RepetationTimer;
import com.caltelin.tabgame.usecasecontroller.UpdateEventController;
import com.caltelin.tabgame.views.fragments.PrivacyPolicyDialog;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses that override the lifecycle methods rely on these super implementations to keep
 * ActivityUtil, the socket listener and the static timers in step.
 */
public abstract class BaseActivity extends AbstractContentActivity implements IOnSocketMessage, ISocketObserver {

	private static final String LOG_TAG = BaseActivity.class.getName();
	
	/**
	 * Kept so checkPrivacyPolicy can tell whether its dialog is already on screen and does not
	 * stack a second one.
	 */
	private PrivacyPolicyDialog privacyPolicyDialog;
	/**
	 * Static, so one event update timer is shared by every BaseActivity instance and survives a
	 * switch between activities; null means the loop is not running.
	 */
	private static RepetationTimer eventUpdateTimer;

	/**
	 * Static demo-mode timer and the dialog it last showed; that dialog may belong to an activity
	 * that has since been destroyed.
	 */
	private static RepetationTimer testDialogTimer;
	private static Dialog testDialog;
	
	private View btnBack;
	
	/**
	 * Static flag set by startEventUpdateLoop and never cleared here, so restartEventUpdateLoop
	 * can bring the loop back after stopEventUpdateLoop has nulled the timer.
	 */
	private static boolean enableEventUpdateLoop = false;
	
	/**
	 * True from onCreate to onDestroy, so it stays true while the activity is stopped in the
	 * background; isActivityResumed tracks the narrower resumed state.
	 */
	private AtomicBoolean activityVisible = new AtomicBoolean(false);
	
	protected IWaypointResponseCallback waypointListResponseClb = null;
	/**
	 * Root of the subtree that unbindDrawables clears in onDestroy; subclasses whose layout uses
	 * another root id call setLayoutRootId before that.
	 */
	private int layoutRootId = R.id.root;
	
	/**
	 * True only between onResume and onPause.
	 */
	private AtomicBoolean isActivityResumed = new AtomicBoolean(false);
	
	/**
	 * Set through the setters, shown by onResume when non-empty, and cleared in onStop so a text
	 * set for one visit is not shown after the activity has been left.
	 */
	private String afterAnswerText = "";
	private String afterAnswerTitle = "";
	
	public BaseActivity(){
		
	}
	
	public void setLayoutRootId(final int layoutRootId) {
		this.layoutRootId = layoutRootId;
	}
	public boolean isActivityVisible(){
		return this.activityVisible.get();
	}
	public void activityCreated(){
		this.activityVisible.set(true);
	}
	public void activityDestroyed(){
		this.activityVisible.set(false);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		Log.d(LOG_TAG, "Activity " + this.getClass().getSimpleName() + " onCreate");
		// The activity is marked visible and registered as current before the crash check reads
		// ActivityUtil.getCurrentActivity below.
		this.activityCreated();
		ActivityUtil.setCurrentActivity(this);
		
		Log.i(LOG_TAG, "Process ID: " + android.os.Process.myPid());
		//Check if App Crashed. 
		String oldActivityName = ActivityUtil.getOldActivityName();
		// With no previous activity name recorded while a non-Player activity is created, the
		// crash flag is stored and the process is killed, so nothing after this block runs in this
		// process.
		if(oldActivityName == null 
		&& ActivityUtil.getCurrentActivity() != null 
		&& !(ActivityUtil.getCurrentActivity() instanceof Player)){
			Log.i(LOG_TAG, "Kill App");
			SettingsPreference.setAppCrashed(true);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// On a later start the stored flag is read back; it is cleared at the end of the block
		// whether or not the message is shown.
		if(SettingsPreference.getAppCrashed()){
			Log.e(LOG_TAG, String.valueOf(SettingsPreference.getLastOnCreateActionTime()));
			Log.e(LOG_TAG, String.valueOf(System.currentTimeMillis()));
			Log.e(LOG_TAG, String.valueOf((SettingsPreference.getLastOnCreateActionTime()-System.currentTimeMillis()) <= 60000 ));
			
			// The crash message shows only if this onCreate is within Constants.TEN_MINUTES of the
			// last recorded one; e.g. last at 1000 ms and now 4000 ms gives a gap of 3000 ms to
			// compare against the constant. Math.abs keeps a clock set backwards from producing a
			// negative gap.
			if(Math.abs((System.currentTimeMillis()-SettingsPreference.getLastOnCreateActionTime())) <= Constants.TEN_MINUTES){
				String message = getString(R.string.crash_message);
				Util.showAlertOkay(ActivityUtil.getCurrentActivity(), message,"");
			}
			SettingsPreference.setAppCrashed(false);
		}
		
		// Stored after the check, so the check above compares against the previous onCreate and
		// never against this one.
		SettingsPreference.setLastOnCreateActionTime(System.currentTimeMillis());
		
		super.onCreate(savedInstanceState);
	}
	

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "Activity " + this.getClass().getSimpleName() + " onDestroy");
		this.activityDestroyed();

		// Runs before the superclass teardown; if no view carries layoutRootId, findViewById
		// returns null and unbindDrawables does nothing.
		unbindDrawables(findViewById(layoutRootId));
		super.onDestroy();
		// Only a request to the garbage collector; the runtime may ignore it.
		System.gc();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "Activity " + this.getClass().getSimpleName() + " onStart");
		// A set wasInBackground flag means this start is a return from the background, so presence
		// is announced and opcalls from one past the last stored opcall time are requested. The
		// flag is reset first, so only the first activity to start handles it.
		if (TabtourApp.wasInBackground) {
			TabtourApp.wasInBackground = false;
			WebSocketMaster.getInstance().sendOnlineMessage(true, false);
			WebSocketMaster.getInstance().sendAllOpcallMessage(SettingsPreference.getLastOpcallTime() + 1);
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		afterAnswerText = "";
		afterAnswerTitle = "";
		
		Log.d(LOG_TAG, "Activity " + this.getClass().getSimpleName() + " onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The activity becomes current before the socket listener is registered and missed opcalls
		// are replayed, so ActivityUtil-based code reached from the calls below sees this
		// activity.
		this.isActivityResumed.set(true);
		Log.d(LOG_TAG, "Activity " + this.getClass().getSimpleName() + " onResume");
		
		ActivityUtil.setCurrentActivity(this);
		// Registered only when the recent event needs the socket; onPause tests the same condition
		// before unregistering.
		if (EventPreference.getInstance().recentEventNeedsWebSocket(this))
			this.registerSocketMessageListener(this);

		// Replays unread opcalls from the database, then restarts the update loop if it was
		// enabled and has since stopped.
		this.showMissedOpcalls();
		this.restartEventUpdateLoop();
		
		// The socket reconnect and queue start need a network, a login and a current event;
		// otherwise neither is touched.
		if(Util.isOnline(this) && SettingsPreference.isLoggedIn() && EventPreference.getInstance().getEventResponse() != null){
			WebSocketMaster.getInstance().reconnect();
			JsonClientQueue.getInstance().start();
		}
		
		// Shows the after-answer text queued by setAfterAnswerText; the title may still be empty.
		if(!afterAnswerText.isEmpty()){
			WebViewUtil.showAfterAnswerText(this.afterAnswerText,this.afterAnswerTitle);
		}
		
		// Layouts without R.id.header_back get no listener; the one set here is removed again in
		// onPause.
		this.btnBack = findViewById(R.id.header_back);
		if(this.btnBack != null){
			this.btnBack.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(v.getId() == R.id.header_back){
						onBackPressed();
					}
				}
				
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "Activity " + this.getClass().getSimpleName() + " onPause");
		// Cleared first so isActivityResumed reads false for the rest of the pause.
		this.isActivityResumed.set(false);
		try{
			// Dropping the waypoint callback stops responses that arrive while paused from
			// reaching this activity; an exception from unregistering is logged so the pause still
			// reaches the back-button line.
			this.setWaypointListResponseClb(null);
			if (EventPreference.getInstance().recentEventNeedsWebSocket(this))
				this.unregisterSocketMessageListener(this);
		}catch(Exception e){
			Log.e(LOG_TAG, "", e);
		}
		if(this.btnBack != null)
			this.btnBack.setOnClickListener(null);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		Log.d(LOG_TAG, "Activity " + this.getClass().getSimpleName() + " onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		Log.d(LOG_TAG, "Activity " + this.getClass().getSimpleName() + " onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Called by the system when a Nested Activity is finished and results have been delivered. If no
	 * handler set within the initial Intent, nothing has to be done.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// onActivityResult is delivered before onResume, so the activity is registered as current
		// again here.
		ActivityUtil.setCurrentActivity(this);
		Log.d(LOG_TAG, this.getClass().getSimpleName() + "#onActivityResult: Thread=" + Thread.currentThread() + ", Activity=" + this
				+ ", requestCode=" + requestCode + ", resultCode=" + resultCode + ", intentExtras=" + (intent!=null ? intent.getExtras() : "<empty>"));
		// Only results whose intent carries a NestedActivity.ActivityResultHandler are handled;
		// the handler receives the result code and the outcome extra, which may be null.
		if (intent==null) {
			return;
		}
		final NestedActivity.ActivityResultHandler onFinishHandler = (NestedActivity.ActivityResultHandler)intent
				.getSerializableExtra(NestedActivity.ActivityResultHandler.INTENT_KEY);
		if (onFinishHandler == null) {
			return;
		}
		final Serializable outcome = intent
				.getSerializableExtra(NestedActivity.ActivityResultHandler.INTENT_OUTCOME_KEY);
		onFinishHandler.onActivityFinished(resultCode, outcome);
	}

	/**
	 * Called when pressing back
	 */
	@Override
	public void onBackPressed() {
		// Vibrates on every back press, including the header back button, which calls this method.
		Util.singleButtonVibration(this);
		super.onBackPressed();
	}
	

	public void setWaypointListResponseClb(final IWaypointResponseCallback waypointListResponseClb) {
		this.waypointListResponseClb = waypointListResponseClb;
	}

	//------------------------------SOCKET--------------------------------------------------
	
	@Override
	public void onTextMessage(final JSONObject message) {
		try {
			// (only) show an opcall if "type" is "opcall"
			if("opcall".equalsIgnoreCase(message.getString("type"))) {
				// A missing key makes getString or getJSONArray throw, which is caught below and
				// ends processing of the whole message.
				final JSONArray opcalls = message.getJSONArray("message");
				final int opcallsCount = opcalls.length();
				// Copied into a list so the loop below can walk it backwards: for an array [A, B,
				// C] the alerts are posted C, then B, then A.
				final ArrayList<JSONObject> orderedOpcalls = new ArrayList<JSONObject>();
				
				for(int i = 0; i < opcallsCount; ++i) {
					orderedOpcalls.add((JSONObject)opcalls.get(i));
				}
				
				for(int i = orderedOpcalls.size() - 1; i >= 0; --i) {
					final String text = orderedOpcalls.get(i).getString("text");
					final String checksum = orderedOpcalls.get(i).getString("checksum");
					
					// Opcalls with empty text are skipped without an alert.
					if (text==null || text.length()<=0) {
						continue;
					}
		
					// Posted to the UI thread because the socket callback may run on another
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showAlertOperator(text,checksum);
						}
					});
				}
			
			}
			
		}catch (final Exception e) {
			Log.e(LOG_TAG, "", e);
		}
	}
	
	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void checkEventTimer(){
		
	}
	
	
	public boolean isActivityResumed(){
		return this.isActivityResumed.get();
	}
	
	public void setAfterAnswerText(final String afterAnswerText) {
		this.afterAnswerText = afterAnswerText;
	}
	
	public void setAfterAnswerTitle(final String afterAnswerTitle) {
		this.afterAnswerTitle = afterAnswerTitle;
	}
	
	/**
	 * Checks whether the privacy-policy has been accepted. If not, shows the privacy-policy dialog,
	 * which executes the runnable once the policy is accepted.
	 * @return true, if policy is accepted
	 */
	protected boolean checkPrivacyPolicy(final Runnable runnable) {
		// Returns true at once when the resource flag disables the policy or the stored key equals
		// Constants.PRIVACY_POLICY_CURRENT; any other stored key, such as one for an older policy,
		// shows the dialog again.
		if (!this.getResources().getBoolean(R.bool.use_privacy_policy)) {
			return true;
		}
		final int key = SettingsPreference.getPrivacyPolicyKey();
		if (Constants.PRIVACY_POLICY_CURRENT == key) {
			return true;
		}
		
		// If this activity's dialog is already showing, no second one is made and the runnable
		// passed in this call is not attached.
		if (this.privacyPolicyDialog!=null && this.privacyPolicyDialog.getDialog()!=null && this.privacyPolicyDialog.getDialog().isShowing()) {
			Log.i(LOG_TAG, "Fragment is already visible!");
		}
		else {
			this.privacyPolicyDialog = new PrivacyPolicyDialog();
			this.privacyPolicyDialog.setOkButtonRunnable(runnable);
			this.privacyPolicyDialog.setCancelButtonRunnable(new Runnable() {
				@Override
				public void run() {
					// Declining sends the user to Player with CLEAR_TOP and KEY_EXIT_APP set, then
					// finishes this activity.
					final Intent i = new Intent(BaseActivity.this, Player.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("KEY_EXIT_APP", true);
					BaseActivity.this.startActivity(i);
					BaseActivity.this.finish();
				}
			});
			this.privacyPolicyDialog.show(this.getSupportFragmentManager(), "PRIVACY_FRAGMENT");
		}
		// False tells the caller not to go on now; the runnable runs later on acceptance.
		return false;
	}
	
	protected void showAlertOperator(final String text, final String checksum){
		Util.showAlertOperator(BaseActivity.this, text, checksum);
	}
	
	/**
	 * Updates Notification for unseen chat messages and missed Opcalls
	 * and displays them on the navigation-menu 
	 */
	protected void showChatNotification(){
		// Without a current event nothing is counted and the badges stay as they are.
		EventResponse event = EventPreference.getInstance().getEventResponse();
		if(event == null)
			return;
		Cursor c = null;
		ChatDBHelper loader = null;		
		SQLiteDatabase myDatabase = null;
		try {
			loader = new ChatDBHelper(this);
			myDatabase = loader.getReadableDatabase();
			// A non-numeric event id throws NumberFormatException, which is caught below and
			// leaves the badges unchanged.
			Integer eventId = Integer.parseInt(event.getId_event());
			c = loader.getUnreadChatMessages(myDatabase, eventId);
			// The activity manages the cursor while counting; the finally block calls
			// stopManagingCursor before close.
			this.startManagingCursor(c);
			int chatCount = c.getCount();
			Cursor opcallsCursor = loader.getUnreadOpCallsAsChatMessage(myDatabase, eventId);
			int opcallsCount;
			// The opcall cursor has its own try/finally because the outer finally closes only c.
			try {
				opcallsCount = opcallsCursor.getCount();
			} finally {
				opcallsCursor.close();
			}
			
			// Both counts go to setNotification, which posts to the UI thread, so this method can
			// be called from any thread.
			this.setNotification(R.id.rl_home_menu_chat_notification, R.id.home_menu_chat_notification_text, chatCount);
	
			this.setNotification(R.id.rl_home_menu_opcall_notification, R.id.home_menu_opcall_notification_text, opcallsCount);
			
		}catch (final Exception e) {
			Log.e(LOG_TAG, "", e);
		}finally {
			if (c!=null) {
				this.stopManagingCursor(c);
				c.close();
				myDatabase.close();
			}
			if (loader!=null) {
				loader.close();
			}
		}
	}
	
	/**
	 * Populates the navigation with notification-views
	 * @param viewId - RelativeLayout
	 * @param notificationTextViewId - TextView
	 * @param notificationNumber - number of notifications ( > 0 = visible)
	 */
	private void setNotification(final int viewId, final int notificationTextViewId, final int notificationNumber){
		final Runnable runnable = new Runnable(){
			@Override
			public void run(){
				// Badge text is capped: 42 shows "42", while 99 and 150 both show "99". Missing
				// views are skipped.
				TextView text = (TextView) BaseActivity.this.findViewById(notificationTextViewId);
				if (text != null) {
					if(notificationNumber < 99)
						text.setText(String.valueOf(notificationNumber));
					else
						text.setText("99");
				}
				
				View v =  BaseActivity.this.findViewById(viewId);
				if (v != null) {
					// The container is visible only for counts above zero; 0 hides it with GONE so
					// it takes no space.
					if(notificationNumber> 0)
						v.setVisibility(View.VISIBLE);
					else
						v.setVisibility(View.GONE);
				}
			}
		};
		
		// Posted rather than run directly because callers may be off the UI thread.
		this.runOnUiThread(runnable);
	}
	
	/**
	 * Shows all missed opcalls.
	 */
	protected void showMissedOpcalls(){
		EventResponse event = EventPreference.getInstance().getEventResponse(this);
		if(event == null)
			return;
		Cursor c = null;
		ChatDBHelper loader = null;
		SQLiteDatabase myDatabase = null;
		try {
			loader = new ChatDBHelper(this);
			myDatabase = loader.getReadableDatabase();
			Integer eventId = Integer.parseInt(event.getId_event());
			c = loader.getUnreadOpCalls(myDatabase, eventId);
			this.startManagingCursor(c);
			
			// moveToFirst returns false for an empty result, so no lists are built and no alert is
			// shown.
			if (c != null && c.moveToFirst()) {
				ArrayList<String> messages = new ArrayList<String>();
				ArrayList<String> checksums = new ArrayList<String>();
				// Rows are read in cursor order into two parallel lists, so index i in messages
				// and checksums refers to the same row.
				for(int i = 0;i<c.getCount();i++){
					String message = c.getString(c.getColumnIndex(ChatDBHelper.COLUMN_MESSAGE));
					String checksum = c.getString(c.getColumnIndex(ChatDBHelper.COLUMN_CHECKSUM));
					messages.add(message);
					checksums.add(checksum);
					c.moveToNext();
				}
				// handleMissedOpcalls then walks both lists from the end.
				this.handleMissedOpcalls(messages, checksums);
			}
			
		}catch (final Exception e) {
			Log.e(LOG_TAG, "", e);
		}finally {
			if (c!=null) {
				this.stopManagingCursor(c);
				c.close();
				myDatabase.close();
			}
			if (loader!=null) {
				loader.close();
			}
		}
	}
	
	protected void handleMissedOpcalls(final ArrayList<String> messages, final ArrayList<String> checksums) {
		// Walks from the last entry, so with rows [A, B] B's alert is requested first, the same
		// order onTextMessage uses. checksums must be at least as long as messages; null messages
		// are skipped. Subclasses may override this.
		for(int i = messages.size()-1;i>=0;i--){
			String message = messages.get(i);
			String checksum = checksums.get(i);
			if (message!=null) {
				this.showAlertOperator(message,checksum);
			}
		}
	}
	
	protected void resetChatNotification(){
		// Marks every unseen non-opcall chat row as seen; no event filter is applied, so rows of
		// all events are affected.
		this.resetNotification(ChatDBHelper.COLUMN_SEEN, ChatDBHelper.COLUMN_SEEN + "= 0 AND " + ChatDBHelper.COLUMN_IS_OPCALL + " = 0 ", null);
	}
	
	public void resetOpcallNotification(final String checksum){
		// Marks unseen opcall rows matching the given checksum as seen as opcall; the checksum is
		// bound through the ? placeholder rather than concatenated into the SQL.
		this.resetNotification(ChatDBHelper.COLUMN_SEEN_AS_OPCALL, ChatDBHelper.COLUMN_SEEN_AS_OPCALL + "= 0 AND " + ChatDBHelper.COLUMN_IS_OPCALL + " = 1 AND " + ChatDBHelper.COLUMN_CHECKSUM +" LIKE ?", new String[]{checksum});
	}
	/**
	 * Resets the Values for Opcall and Chat-Notification to 1-seen
	 * @param columnName - column set to 1
	 * @param whereClause - rows to update
	 * @param whereArgs - values bound to the placeholders of the whereClause
	 */
	private void resetNotification(final String columnName, final String whereClause, final String[] whereArgs){
		ChatDBHelper loader = null;
		SQLiteDatabase myDatabase = null;
		try {
			loader = new ChatDBHelper(this);
			myDatabase = loader.getWritableDatabase();
			final ContentValues cv = new ContentValues();
			cv.put(columnName, 1);
			// Updates the table named by ChatDBHelper.getDBName(); failures are logged and not
			// thrown, so callers cannot tell whether any rows changed.
			myDatabase.update(ChatDBHelper.getDBName(), cv, whereClause, whereArgs);
		}catch (final Exception e) {
			Log.e(LOG_TAG, "", e);
		}finally {
			if (myDatabase!=null) {
				myDatabase.close();
			}
			if (loader!=null) {
				loader.close();
			}
		}
	}
	
	/**
	 * Sets both seen flags on every opcall row, whatever its event or checksum.
	 */
	protected void resetAllOpcallNotifications(){
		ChatDBHelper loader = null;
		SQLiteDatabase myDatabase = null;
		try {
			loader = new ChatDBHelper(this);
			myDatabase = loader.getWritableDatabase();
			final ContentValues cv = new ContentValues();
			cv.put(ChatDBHelper.COLUMN_SEEN_AS_OPCALL, 1);
			cv.put(ChatDBHelper.COLUMN_SEEN, 1);
			myDatabase.update(ChatDBHelper.getDBName(), cv, ChatDBHelper.COLUMN_IS_OPCALL + " = 1 ", null);
		}catch (final Exception e) {
			Log.e(LOG_TAG, "", e);
		}finally {
			if (myDatabase!=null) {
				myDatabase.close();
			}
			if (loader!=null) {
				loader.close();
			}
		}
	}
	
	/**
	 * Deletes the logged ChatMessages
	 * @param lastResetOnly: messages since last reset if true, else all messages
	 */
	public void clearChatMessages(final boolean lastResetOnly) {
		ChatDBHelper loader = null;
		SQLiteDatabase database = null;
		try {
			loader = new ChatDBHelper(this);
			database = loader.getWritableDatabase();
			// If getEventResponse(this) returns null, the NullPointerException is caught and
			// logged, and nothing is deleted.
			Integer eventId = Integer.parseInt(EventPreference.getInstance().getEventResponse(this).getId_event());
			long tsReset = EventPreference.getInstance().getEventResponse(this).getLastEventResetTimestamp();
			// With lastResetOnly and a reset timestamp of 0 or less nothing is deleted; e.g.
			// tsReset 0 skips the delete, while tsReset 1700 passes 1700 to deleteChatMessages.
			// Without lastResetOnly every message of the event is removed.
			if (lastResetOnly) {
				if (tsReset > 0L)
					loader.deleteChatMessages(database, eventId, tsReset);
			}
			else
				loader.deleteChatMessagesByEvent(database, eventId);
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "", ex);
		} finally {
			if (database != null)
				database.close();
			if (loader != null)
				loader.close();
		}
	}
	
	@Override
	public void registerSocketMessageListener(final IOnSocketMessage listener) {
		// Delegates to the app-wide WebSocketMaster singleton; onResume and onPause pass this
		// activity as the listener.
		WebSocketMaster.getInstance().registerWebSocketMessageListener(listener);
	}
	
	@Override
	public void unregisterSocketMessageListener(final IOnSocketMessage listener) {
		WebSocketMaster.getInstance().unregisterWebSocketMessageListener(listener);
	}
	
	/**
	 * Empty here; subclasses override it.
	 */
	public void combatSpotHasBeenSolvedBySomeone() {
		// Hook for subclasses
	}
	
	public void startEventUpdateLoop() {
		// The flag is set before any timer exists so restartEventUpdateLoop can revive the loop
		// later; an existing timer is stopped first so only one runs.
		enableEventUpdateLoop = true;
		if(eventUpdateTimer != null){
			this.stopEventUpdateLoop();
		}
		
		eventUpdateTimer = new RepetationTimer(Constants.MIN_EVENT_UPDATE_TIME) {
			@Override
			public void onPerform() {
				// When no activity is visible the shared loop stops itself; the next onResume
				// starts it again through restartEventUpdateLoop.
				if (!ActivityUtil.isCurrentActivityVisible()) {
					BaseActivity.this.stopEventUpdateLoop();
				}
				
				// Offline ticks do nothing. The controller is built for the current activity
				// rather than this one, because the static timer can outlive the activity that
				// created it.
				if (!Util.isOnline(ActivityUtil.getCurrentActivity())) {
					return;
				}
				
				final UpdateEventController updateEventController = new UpdateEventController(ActivityUtil.getCurrentActivity());
				
				try {
					updateEventController.execute();
				} catch (UseCaseControllerException e) {
					Log.e(LOG_TAG, "", e);
				}
			}
		};
		eventUpdateTimer.start();
	}

	public void restartEventUpdateLoop() {
		// Starts only if a loop was enabled earlier and is not running now, so repeated onResume
		// calls do not stack timers.
		if (enableEventUpdateLoop && eventUpdateTimer == null) {
			startEventUpdateLoop();
		}
	}
	
	public void stopEventUpdateLoop() {
		// Nulling the field is what lets restartEventUpdateLoop start a new timer.
		if (eventUpdateTimer != null) {
			eventUpdateTimer.stop();
			eventUpdateTimer = null;
		}
	}
	
	public void showTestDialog(final boolean withoutIntervall){
		// Starts or stops the demo-dialog timer according to EventPreference.shouldShowDemoDialog.
		if (EventPreference.getInstance().shouldShowDemoDialog(this)) {
			this.startShowingTestDialog(withoutIntervall);
		} else {
			this.stopShowingTestDialog();
		}
	}
	
	public void startShowingTestDialog(final boolean withoutIntervall){
		// With withoutIntervall false a running timer is left alone; with true it is replaced by a
		// fresh one, so its interval starts over.
		if (testDialogTimer != null && !withoutIntervall) {
			return;
		}
		
		if (testDialogTimer != null) {
			this.stopShowingTestDialog();
		}
		testDialogTimer = new RepetationTimer (Constants.MIN_TEST_DIALOG_TIME) {
			
			@Override
			public void onPerform() {
				// Each tick rechecks the preference and stops the timer once the demo dialog is no
				// longer wanted.
				if (!EventPreference.getInstance().shouldShowDemoDialog(BaseActivity.this)) {
					BaseActivity.this.stopShowingTestDialog();
					return;
				}
				
				// The dialog from the previous tick is dismissed first; its activity may be gone,
				// so a dismiss error is logged and the reference is cleared either way.
				if (BaseActivity.testDialog != null && BaseActivity.testDialog.isShowing()) {
					try {
						testDialog.dismiss();
					}
					catch (Exception ex) {
						Log.i(LOG_TAG, "The dialogs activity is already destroyed!");
					}
					finally {
						testDialog = null;
					}
				}
				final String title = BaseActivity.this.getString(R.string.demo_mode_title);
				final String text = BaseActivity.this.getString(R.string.demo_mode_message);
				// Shown on the current activity, not this one, because the static timer outlives
				// activities; the returned dialog is kept for the next tick to dismiss.
				BaseActivity.testDialog = Util.showAlertOkay(ActivityUtil.getCurrentActivity(), text, title);
			}
		};
		testDialogTimer.start();
	}
	
	public void stopShowingTestDialog() {
		if (testDialogTimer != null) {
			testDialogTimer.stop();
			testDialogTimer = null;
		}
	}
	
	protected void showLoginDialog(final MyEvent postCallback) {
		Util.showLoginDialog(this, postCallback);
	}
	
	protected void loadEvents(final MyResponseEvent postCallback) {
		// Without a login a login dialog is shown whose callback calls loadEvents again, so the
		// request is sent only after logging in.
		if (!SettingsPreference.isLoggedIn()){
			MyEvent callback = new MyEvent(){
				public void call(){
					BaseActivity.this.loadEvents(postCallback);
				}
			};
			this.showLoginDialog(callback);
		}else {
			// Results come back through postCallback, which may be null, in which case the list is
			// loaded or cached but nobody is told.
			final EventsClient c = new EventsClient(new EventListResponseFactory(), true);
			
			c.sendAsync(	ServerUrlMapper.UseCase.PLAYER_EVENTS,
					new AbstractResponseHandler<EventListResponse>(this) {
						
						@Override
						public void onException(final DorvarioException ex, final ServerUrlMapper.UseCase useCase) {
							super.onException(ex, useCase);
							// On a server error, and likewise when offline, the cached list from
							// EventListPreference is handed to postCallback instead of a fresh
							// one.
							onPostServerError();
						}
						
						@Override
						public void onOffline(final OfflineClientException ex, final ServerUrlMapper.UseCase useCase) {
							super.onOffline(ex, useCase);
							onPostServerError();
						}
						
						@Override
						public void onSuccess(final EventListResponse eventListResponse) throws ResponseHandlerException {
							// If the client flagged an auth or general error, loadEvents runs
							// again from the top, rechecking the login and sending a new request.
							if (c.receivedAuthError() || c.receivedError()){
								BaseActivity.this.loadEvents(postCallback);
							}
							else {
								// A good response is saved as the cached list before postCallback
								// receives it.
								final EventListPreference eventListPreference = EventListPreference.getInstance();
								eventListPreference.saveEventListResponse(eventListResponse, getActivity());
								doAfterLoading(eventListResponse);
							}
						}
						
						private void onPostServerError() {
							final EventListResponse eventListResponse = EventListPreference.getInstance().getEventListResponse(getActivity());
							doAfterLoading(eventListResponse);
						}
						
						private void doAfterLoading(final EventListResponse eventListResponse) {
							if (postCallback != null) {
								postCallback.call(eventListResponse);
							}
						}
					});
		}
	}
	
	/**
	 * Recursive; each view has its own try/catch, which also catches Error, so a failure stops
	 * only that view's subtree.
	 */
	public static void unbindDrawables(View view){
		if(view != null){
			try{
				
				if(view.getBackground() != null)
					view.getBackground().setCallback(null);
				// AdapterView has its item-click listener cleared instead, because AdapterView
				// throws on setOnClickListener.
				if(view instanceof AdapterView)
					((AdapterView)view).setOnItemClickListener(null);
				else
					view.setOnClickListener(null);
				// An ImageView has its drawable, background and bitmap cleared; setBackground
				// exists only from Jelly Bean (API 16), hence the version check.
				if(view instanceof ImageView){
					if(((ImageView)view).getDrawable() != null)
						((ImageView)view).getDrawable().setCallback(null);
					((ImageView)view).setImageDrawable(null);
					view.setBackgroundDrawable(null);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						view.setBackground(null);
					view.setBackgroundResource(0);
					
					((ImageView)view).setImageBitmap(null);
					((ImageView)view).setImageResource(0);
					view.destroyDrawingCache();
				}
				// Children are cleared before the group removes them; removeAllViewsInLayout
				// detaches them without requesting a layout pass.
				if (view instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
						unbindDrawables(((ViewGroup)view).getChildAt(i));
					}
					((ViewGroup)view).removeAllViewsInLayout();
				}
			}catch(Error|Exception e){
				Log.e(LOG_TAG, "", e);
			}
		}
	}
}
