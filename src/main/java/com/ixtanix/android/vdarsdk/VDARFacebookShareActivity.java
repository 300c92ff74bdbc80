/*
 * Shares a message and a link through the Facebook SDK share dialog, then closes itself. onCreate
 * decodes the Base64 extras "message" and "url" and checks the URL. It reads the app ID from the
 * manifest and, if the share dialog can be shown, goes through performPublish, handlePendingAction
 * and postStatusUpdate to present it. When the app ID is missing or the dialog is unavailable, it
 * sets isConnectionError and finishes, and onDestroy then opens a browser OAuth URL carrying the
 * same message and link. The dialog result comes back through onActivityResult to
 * UiLifecycleHelper, and the activity then finishes.
 */
package com.ixtanix.android.vdarsdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.Utility;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

public class VDARFacebookShareActivity extends FragmentActivity {
	/**
	 * Set when the browser fallback must be opened; onDestroy reads it and clears it.
	 */
	private boolean isConnectionError;
	private boolean canPresentShareDialog;
	private String url;
	private String message;
	private GraphUser user;
	private String storedAppID;
	private static final String PERMISSION = "publish_actions";
	/**
	 * Bundle key under which the pending action's name survives recreation.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "com.ixtanix.android.vdarsdk:PendingAction";
	private PendingAction pendingAction = PendingAction.NONE;
	private UiLifecycleHelper uiHelper;

	/**
	 * The action waiting for a session with publish permission. POST_PHOTO is accepted by the
	 * switch but does nothing.
	 */
	private enum PendingAction {
		NONE,
		POST_PHOTO,
		POST_STATUS_UPDATE
	}    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();	    
		String receivedMessage = bundle.getString("message");
		String receivedUrl = bundle.getString("url");
		
		// Base64 flag 0 is DEFAULT; both extras must be present, since they are dereferenced
		// directly.
		message = new String(Base64.decode(receivedMessage.getBytes(), 0));
		url = new String(Base64.decode(receivedUrl.getBytes(), 0));

		// An invalid URL finishes without the fallback, because isConnectionError stays false.
		if (!URLUtil.isValidUrl(url)) {
			VDARSDKController.log(Log.ERROR, "VDARFacebookShareActivity", "Added URL on the editor side is not valid.");
			finish();
		}
		else {
			storedAppID = Utility.getMetadataApplicationId(this);
			if (storedAppID == null) {
				VDARSDKController.log(Log.ERROR, "VDARFacebookShareActivity", "Facebook app ID not added in the manifest. Launching default share screen... ");
				isConnectionError = true;
				finish();
			} else {
				uiHelper = new UiLifecycleHelper(this, callback);
				uiHelper.onCreate(savedInstanceState);
				
				// Restores the name saved in onSaveInstanceState; valueOf needs it to match a
				// constant exactly.
				if (savedInstanceState != null) {
					String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
					pendingAction = PendingAction.valueOf(name);
				}

				// Decided once here; postStatusUpdate relies on the same flag later.
				canPresentShareDialog = FacebookDialog.canPresentShareDialog(this,FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
				if (canPresentShareDialog){
					onClickPostStatusUpdate();
				}  
				else {
					isConnectionError = true;
					finish();
				}
			}
		}
		
		
	}
	
	/**
	 * Display share screen if the facebook authentication feature is not available
	 */
	public void displayDefaultScreen() {
		// The message and URL are Base64-encoded so quotes in them cannot break the hand-built
		// JSON. The whole JSON is then percent-encoded by Uri.encode.
		String jsonParams = "{\"type\": \"fb\", \"action\": \"share\", \"defaultMessage\":\"" + new String(Base64.encode((message).getBytes(), 0))  + "\", \"url\":\"" + new String(Base64.encode(url.getBytes(), 0)) + "\"}";
		String encodedParams = "?params="+Uri.encode(jsonParams);

		// Build the facebook auth uri
		String uriString = "http://www.facebook.com/dialog/oauth/?client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=https://social.example/socialCallback.php" 
				+ encodedParams 
				+ "&scope=publish_actions&state=0&response_type=code";

		VDARSDKController.log(Log.VERBOSE, "VDARFacebookShareActivity", "Authentification feature not available. Launching default share screen... ");
		PlatformHelper.openURL(uriString, true, false, true, "");

	}


	// Facebook authentication routine
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// uiHelper is null when onCreate finished early, so the SDK helper calls are skipped.
		if (uiHelper != null) {
			uiHelper.onResume();    
			AppEventsLogger.activateApp(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		// Saved so onCreate can restore the pending action after recreation.
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}

	// code to deal with request completed;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the share dialog result to dialogCallback, then always closes the activity.
		uiHelper.onActivityResult(requestCode, resultCode, data,dialogCallback);
		this.finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (uiHelper != null) {
			uiHelper.onPause();  
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (uiHelper != null) {
			uiHelper.onDestroy();
		}
		// Cleared before use, so the fallback opens only once per activity instance.
		if (isConnectionError == true) {
			isConnectionError = false;
			this.displayDefaultScreen();
		}
	}  

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Cancel or authorization failure clears the pending action only if one exists. A token
		// update (new permissions granted) runs it.
		if (pendingAction != PendingAction.NONE &&(exception instanceof FacebookOperationCanceledException ||exception instanceof FacebookAuthorizationException)) {
			Toast.makeText(this, "Operation cancelled.", Toast.LENGTH_LONG).show();
			pendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			handlePendingAction();
		}
	}  

	private void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		// These actions may re-set pendingAction if they are still pending, but we assume they
		// will succeed.
		pendingAction = PendingAction.NONE;

		// The action is reset to NONE before it runs, so a postStatusUpdate that cannot finish
		// puts POST_STATUS_UPDATE back itself.
		switch (previouslyPendingAction) {
		case NONE:
			break;
		case POST_PHOTO:
			break;
		case POST_STATUS_UPDATE:
			postStatusUpdate();
			break;
		}
	}

	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall call,
				Exception exception,
				Bundle extras) {

			// Errors are only logged; the activity still finishes in onActivityResult.
			VDARSDKController.log(Log.VERBOSE, "VDARFacebookShareActivity", String.format("Error: %s", exception.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall call, Bundle extras) {
			VDARSDKController.log(Log.VERBOSE, "VDARFacebookShareActivity", "Completed ");
		}
	};
	// Starts publishing the status update, using the share dialog when no session is open
	private void onClickPostStatusUpdate() {
		// Called only when canPresentShareDialog is true, so allowNoSession is true and the dialog
		// opens even with no session.
		performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
	}

	private void showPublishResult(String message, GraphObject result, FacebookRequestError error) {
		if (error != null) {
			VDARSDKController.log(Log.ERROR, "VDARFacebookShareActivity", "Publish action error: " + error);
		}
	}

	private FacebookDialog.ShareDialogBuilder createShareDialogBuilderForLink() {
		return new FacebookDialog.ShareDialogBuilder(this)
		.setDescription(this.message)
		.setLink(this.url);
	}

	// Function that post status update, and handle connection to Facebook
	private void postStatusUpdate() {
		// The dialog path is preferred. Without it, a direct status update needs a known user and
		// publish permission. Otherwise the action stays pending.
		if (canPresentShareDialog) {     	 
			FacebookDialog shareDialog = createShareDialogBuilderForLink().build(); 
			// Tracking the call lets UiLifecycleHelper match the result arriving in
			// onActivityResult.
			uiHelper.trackPendingDialogCall(shareDialog.present());                                        
		} else if (user != null && hasPublishPermission()) {    
			final String message = this.message;
			Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), message, null, null, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					showPublishResult(message, response.getGraphObject(), response.getError());
				}
			});
			request.executeAsync();
		} else {
			pendingAction = PendingAction.POST_STATUS_UPDATE;
		}
	}

	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		// Checks the active session's granted permissions for publish_actions.
		return session != null && session.getPermissions().contains("publish_actions");
	}
	/**
	 * A session with permission acts now. An open session without it requests permission and waits
	 * for OPENED_TOKEN_UPDATED. Otherwise the action runs only if allowNoSession.
	 */
	private void performPublish(PendingAction action, boolean allowNoSession) {
		Session session = Session.getActiveSession();
		if (session != null) {
			pendingAction = action;
			if (hasPublishPermission()) {
				// We can do the action right away.
				handlePendingAction();
				return;
			} else if (session.isOpened()) {
				// We need to get new permissions, then complete the action when we get called back.
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, new String[]{PERMISSION}));
				return;
			}
		}       
		if (allowNoSession) {
			pendingAction = action;
			handlePendingAction();
		} 
	}
}
