/*
 * Profile screen that loads the user's data from the server, lets the user edit and save it or
 * request a password reset, and offers support mail, imprint and licence links. On resume it first
 * shows the login dialog if the user is not logged in, then sends a GETUSER request; saving sends
 * UPDATEUSER with parameters taken from ProfileViewAdapter. Both requests share one
 * ProfileHandler, whose isUpdate flag tells a fetch from a save. The handler stores successful
 * responses in PersonPreference and falls back to the stored profile on any failure. The save
 * button is disabled while a save is running and re-enabled on every outcome the handler receives.
 */
package com.caltelin.tabgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.activities.DefaultBackgroundActivity;
import com.caltelin.tabgame.callbacks.MessageEvent;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.preferences.PersonPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EmptySuccessResponse;
import com.caltelin.tabgame.response.EmptySuccessResponseFactory;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.PersonResponse;
import com.caltelin.tabgame.response.PersonResponseFactory;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.responsehandler.PasswordResetHandler;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.ProfileViewAdapter;

public class Profile extends DefaultBackgroundActivity implements View.OnClickListener {

	private static final String LOG_TAG = Profile.class.getName();

	/**
	 * Fetches and updates the profile; its answers go to ProfileHandler.
	 */
	private JsonClient<PersonResponse, PersonResponseFactory> client;
	/**
	 * Separate client for the password reset, whose success response carries no content.
	 */
	private JsonClient<EmptySuccessResponse, EmptySuccessResponseFactory> passwordResetClient;
	private ProfileViewAdapter viewAdapter;

	private Button saveButton;
	/**
	 * Shared by the fetch and the save request, so setIsUpdate must be called before each send to
	 * tell the handler which one answered.
	 */
	private ProfileHandler handler = new ProfileHandler(this);
	private PasswordResetHandler passwordResetHandler = new PasswordResetHandler(this);
	private TextView imprint;
	private TextView licences;
	private TextView mailTo;

	/**
	 * may be overriden to fit imprint link
	 * 
	 * @return customer specific impressum
	 */
	public String getImpressumLink() {
		return getString(R.string.target_imprint_link);
	}

	/**
	 * might get overriden for different customer support mail
	 * 
	 * @return current mail address for support
	 */
	public String getSupportMail() {
		return getString(R.string.target_support_mail);
	}

	/**
	 * @param context
	 * @return Returns the app's version for display purposes
	 */
	public static String getAppVersion(Context context) {
		return Util.getAppVersion(context);
	}

	/**
	 * Read from the use_privacy_policy resource in onCreate; when true, the imprint link opens the
	 * local PrivacyPolicy screen instead of the web imprint link.
	 */
	boolean useOfflineImprint = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile);
		client = new JsonClient<PersonResponse, PersonResponseFactory>(new PersonResponseFactory());
		passwordResetClient = new JsonClient<EmptySuccessResponse, EmptySuccessResponseFactory>(new EmptySuccessResponseFactory());
		viewAdapter = new ProfileViewAdapter(this);
		saveButton = (Button) findViewById(R.id.profile_save);

		mailTo = (TextView) findViewById(R.id.profile_delete_mail);
		// The mailto anchor only makes the text look like a link; the tap itself is handled in
		// onClick, which builds its own send intent.
		mailTo.setText(Html.fromHtml("<a href=\"mailto:" + getSupportMail() + "\">" + getSupportMail() + "</a>"));

		imprint = (TextView) findViewById(R.id.profile_impressum);
		imprint.setText(Html.fromHtml("<a href='" + getImpressumLink() + "'>" + getString(R.string.profile_here) + "</a>"));

		licences = (TextView) findViewById(R.id.profile_licenses);
		// Empty href: the text only looks like a link, and onClick opens the Licenses screen.
		licences.setText(Html.fromHtml("<a href=''>" + getString(R.string.profile_here) + "</a>"));

		((TextView) findViewById(R.id.profile_app_version)).setText(getAppVersion(this));

		useOfflineImprint = getResources().getBoolean(R.bool.use_privacy_policy);
		if (useOfflineImprint) {
			((TextView) findViewById(R.id.profile_imprint_text)).setText(R.string.profile_privacy_policy);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// When not logged in, the fetch is deferred to the callback passed to the login dialog.
		if (!SettingsPreference.isLoggedIn()) {
			showLoginDialog(new MyEvent() {
				@Override
				public void call() {
					sendProfileDataRequest();
				}
			});
		} else {
			sendProfileDataRequest();
		}

		// Listeners are attached here and cleared again in onPause, so taps while paused do
		// nothing.
		saveButton.setOnClickListener(this);
		findViewById(R.id.profile_passwordrequest).setOnClickListener(this);
		mailTo.setOnClickListener(this);
		imprint.setOnClickListener(this);
		licences.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveButton.setOnClickListener(null);
		findViewById(R.id.profile_passwordrequest).setOnClickListener(null);
		mailTo.setOnClickListener(null);
		imprint.setOnClickListener(null);
		licences.setOnClickListener(null);
	}

	/**
	 * Fetches the profile when the activity is shown
	 */
	private void sendProfileDataRequest() {
		// Marks this as a plain fetch so onSuccess shows no confirmation alert.
		handler.setIsUpdate(false);
		client.sendAsync(ServerUrlMapper.UseCase.GETUSER, handler);
		// Save is enabled right away, without waiting for the response.
		saveButton.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		// Every tap vibrates once before the view id picks the action.
		Util.singleButtonVibration(v.getContext());
		if (v.getId() == R.id.profile_save) {
			saveProfile();
		} else if (v.getId() == R.id.profile_passwordrequest) {
			doPasswordReset(this, passwordResetClient, passwordResetHandler);
		} else if (v.getId() == R.id.profile_delete_mail) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + getSupportMail()));
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, getSupportMail());
			startActivity(Intent.createChooser(emailIntent, ""));
		} else if (v.getId() == R.id.profile_impressum) {

			if (useOfflineImprint) {
				startActivity(new Intent(this, PrivacyPolicy.class));
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getImpressumLink())));
			}

		} else if (v.getId() == R.id.profile_licenses) {
			startActivity(new Intent(this, Licenses.class));
		}
	}

	/**
	 * Sends a request to the server to update the profile
	 */
	private void saveProfile() {
		// Stays disabled until the handler answers; onSuccess and onPostError re-enable it, which
		// blocks a second submission in the meantime.
		saveButton.setEnabled(false);
		// Replaces any earlier request parameters with the current field values from the view
		// adapter.
		client.clearAndSetParameters(viewAdapter);
		// Set before sending so the success path shows the confirmation alert.
		handler.setIsUpdate(true);
		client.sendAsync(ServerUrlMapper.UseCase.UPDATEUSER, handler);
	}

	/**
	 * Sends a request to the server that a new password is needed
	 */
	public static void doPasswordReset(final Activity activity, final JsonClient<EmptySuccessResponse, EmptySuccessResponseFactory> passwordResetClient,
									   final PasswordResetHandler passwordResetHandler) {

		// Static so other activities can reuse it with their own client and handler; the reset
		// request is only sent once the input dialog calls back.
		Util.showInputDialog(activity,
				activity.getString(R.string.forgot_pw_title),
				activity.getString(R.string.forgot_pw_text),
				/* positiveButtonText = */activity.getString(R.string.ok),
				/* negativeButtonText = */activity.getString(R.string.cancel),
				new MessageEvent() {

					@Override
					public void call(String message) {
						// A null message sends nothing; otherwise leading and trailing spaces are
						// trimmed before the text is sent as the email parameter.
						if (message != null) {
							passwordResetClient.setParameter("email", message.trim());
							passwordResetClient.sendAsync(ServerUrlMapper.UseCase.REQUESTPASSWORDRESET, passwordResetHandler);
						}
					}
				});
	}

	/**
	 * Handles the server's interaction
	 */
	private class ProfileHandler extends AbstractResponseHandler<PersonResponse> {

		/**
		 * True only for the save request; it keeps its last value until the next send sets it
		 * again.
		 */
		private boolean isUpdate = false;

		protected ProfileHandler(Activity activity) {
			super(activity);
		}

		public void setIsUpdate(boolean isUpdate) {
			this.isUpdate = isUpdate;
		}

		@Override
		public void onSuccess(PersonResponse responseContent) throws ResponseHandlerException {
			// The fresh response is stored first, so that a later failure can restore it in
			// onPostError.
			PersonPreference.getInstance().savePersonResponse(responseContent, Profile.this);
			viewAdapter.pushSuccessResponse(responseContent);

			saveButton.setEnabled(true);
			if (isUpdate) {
				Util.showAlertOkayWithoutTitle(Profile.this, getString(R.string.profile_sent_ok));
			}
		}

		@Override
		public void onError(ErrorResponse errorResponse) throws ResponseHandlerException {
			// The stored profile goes back first (it clears the fields' errors), then the errors
			// are marked on the fields.
			onPostError();
			viewAdapter.processErrorResponse(errorResponse);
		}

		/**
		 * fallback if response could not be handled properly
		 */
		@Override
		public void onException(DorvarioException ex, ServerUrlMapper.UseCase usedUseCase) {
			// The base handling runs first, then the stored profile is shown again and save is
			// re-enabled.
			super.onException(ex, usedUseCase);
			onPostError();
		}

		@Override
		public void onOffline(OfflineClientException ex, ServerUrlMapper.UseCase usedUseCase) {
			super.onOffline(ex, usedUseCase);
			onPostError();
		}

		/**
		 * error fallback retrieving profile data try to get person response
		 * from preferences
		 */
		protected void onPostError() {
			// Restores the last stored profile if one exists; if there is none, the fields keep
			// what they show, but save is re-enabled either way.
			PersonResponse personResponse = PersonPreference.getInstance().getPersonResponse(getActivity());
			if (null != personResponse) {
				viewAdapter.pushSuccessResponse(personResponse);
			}

			saveButton.setEnabled(true);
		}
	}

	/**
	 * Returns the title for this activity to show on the action bar.
	 */
	@Override
	protected String getActivityTitle() {
		return getString(R.string.activity_title_profile);
	}

	@Override
	public int getVisibilityOfFooterForDefaultBranding() {
		// Shows the default branding footer on this screen.
		return View.VISIBLE;
	}
}
