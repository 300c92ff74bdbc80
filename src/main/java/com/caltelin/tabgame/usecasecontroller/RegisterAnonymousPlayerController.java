/*
 * Registers a throwaway test player under a name the user types, then logs in with generated
 * credentials and connects the game session. The flow runs like this: createDialog asks for the
 * name, and resumeAfterInteraction takes the dialog outcome. getParams supplies the parameters for
 * the REGISTER use case, and on success displayResponseContent calls login. The login handler
 * stores the token, then afterLoginSuccess picks one of two routes: start websockets and call the
 * success callback, or alert the user and reset to the home screen. The email and password fields
 * link getParams to login, so login must run on the same instance after getParams.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.dialogs.AbstractUserInputDialog;
import com.caltelin.tabgame.dialogs.AnonymousPlayerNameDialog;
import com.caltelin.tabgame.exceptions.NoSDCardException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.PersonPreference;
import com.caltelin.tabgame.preferences.PersonSettingsPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.AnonymousRegisterPersonResponse;
import com.caltelin.tabgame.response.AnonymousRegisterPersonResponseFactory;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.PersonResponse;
import com.caltelin.tabgame.response.PersonResponseFactory;
import com.caltelin.tabgame.responsehandler.LoginResponseHandler;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.IParamsHolder;
import com.caltelin.tabgame.viewadapter.ParamsHolder;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.util.Map;
import java.util.UUID;

/**
 * The Class RegisterAnonymousPlayerController.
 * 
 */
public class RegisterAnonymousPlayerController extends
		AbstractDialogFirstUseCaseController<AnonymousRegisterPersonResponse, AnonymousRegisterPersonResponseFactory, String> {

	private final static String LOG_TAG = RegisterAnonymousPlayerController.class
			.getSimpleName();

	/**
	 * Passed to the name dialog; it is true when onErrorResponse re-creates this controller after
	 * a rejected username or email.
	 */
	private boolean isRetry = false;
	private final MyEvent successClb;
	private final MyEvent cancelClb;

	/**
	 * Set in getParams and read in login; they stay null if login runs before getParams.
	 */
	private String email;
	private String password;

	public RegisterAnonymousPlayerController(Activity activity, boolean isRetry,
			MyEvent successClb, MyEvent cancelClb) {
		super(activity);
		this.isRetry = isRetry;
		this.successClb = successClb;
		this.cancelClb = cancelClb;
	}

	@Override
	protected AbstractUserInputDialog<String> createDialog() {
		return new AnonymousPlayerNameDialog(getActivity(), isRetry);
	}

	@Override
	protected void resumeAfterInteraction(String userInput, boolean isCanceled)
			throws UseCaseControllerException, NoSDCardException {
		super.resumeAfterInteraction(userInput, isCanceled);
		// With no name entered but a stored test token, registration is skipped. The handler's
		// onSuccess(null) keeps the stored token and finishes the login steps.
		if (userInput == null && !TextUtils.isEmpty(SettingsPreference.getTestToken())) { // login
																							// with
																							// existing
																							// test
																							// user
			try {
				onAfterLogin().onSuccess(null);
			} catch (ResponseHandlerException e) {
				Log.e(LOG_TAG, "", e);
			}
		} else {
			// The user gave no name and no test token is stored, so the flow ends with the cancel
			// callback only.
			if (userInput == null && cancelClb != null) {
				cancelClb.call();
			}
		}
	}

	@Override
	protected void displayResponseContent(AnonymousRegisterPersonResponse content)
			throws UseCaseControllerException {
		// The registration response body is not used; success only triggers a login with the
		// credentials that getParams generated.
		login();
	}

	@Override
	protected AnonymousRegisterPersonResponseFactory getResponseFactory() {
		return new AnonymousRegisterPersonResponseFactory();
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		ParamsHolder<Activity> params = new ParamsHolder<Activity>(getActivity());
		// A fresh random UUID on each call, so a retry also sends a new email address.
		email = UUID.randomUUID() + "@players.example";
		params.setParameter("is_test_account",
				Boolean.TRUE.toString());
		params.setParameter("email", email);
		params.setParameter("username",
				getInteractionOutcome());
		// confirm_password gets the same 20-character value, so the two fields always match.
		password = Util.getRandomString(20);
		params.setParameter("password", password);
		params.setParameter("confirm_password",
				password);
		return params;
	}

	@Override
	protected void onErrorResponse(ErrorResponse errorResponse)
			throws UseCaseControllerException {
		Map<String, String> errors = errorResponse.getErrors();
		// A username or email error starts a new instance with isRetry true, which asks again and
		// generates new credentials. Any other error goes to the base handling and drops the
		// stored test token.
		if (errors != null
				&& (errors.get("username") != null || errors
						.get("email") != null)) {
			new RegisterAnonymousPlayerController(getActivity(), true, successClb,
					cancelClb).execute();
		} else {
			super.onErrorResponse(errorResponse);
			SettingsPreference.deleteTestToken();
		}
	}

	@Override
	protected ServerUrlMapper.UseCase getUseCase() {
		return ServerUrlMapper.UseCase.REGISTER;
	}

	/**
	 * Login.
	 * 
	 */
	protected void login() {
		JsonClient<PersonResponse, PersonResponseFactory> client = new JsonClient<PersonResponse, PersonResponseFactory>(
				new PersonResponseFactory());
		client.setParameter("email", email);
		client.setParameter("password", password);
		client.sendAsync(ServerUrlMapper.UseCase.LOGIN, onAfterLogin());
	}

	/**
	 * Creates the LoginResponseHandler to check the information from the server.
	 * 
	 * @return the login response handler
	 */
	private LoginResponseHandler onAfterLogin() {
		return new LoginResponseHandler(getActivity(), true) {
			@Override
			public void onSuccess(PersonResponse response) throws ResponseHandlerException {
				// set the token
				String token = SettingsPreference.getTestToken();
				// The response is null only on the stored-token path from resumeAfterInteraction,
				// and the previously stored token is kept there.
				if (response != null) {
					token = response.getToken();
				}
				super.onSuccess(response, token);

				// store the token
				SettingsPreference.storeTestToken(token);
				SettingsPreference.storeToken(token);

				PersonPreference.getInstance().savePersonResponse(response, getActivity());

				afterLoginSuccess(token);
			}

			@Override
			public void onError(ErrorResponse response) throws ResponseHandlerException {
				// Deleting the test token on error and exception paths stops
				// resumeAfterInteraction from reusing a token that failed.
				SettingsPreference.deleteTestToken();
				super.onError(response);
				SettingsPreference.clearUserBasedData(getActivity());
			}

			@Override
			public void onException(DorvarioException exception, ServerUrlMapper.UseCase useCase) {
				SettingsPreference.deleteTestToken();
				super.onException(exception, useCase);
			}
		};
	}

	/**
	 * Starts websockets, or resets the event and opens the home activity if the
	 * event cannot be determined by settings.
	 * 
	 * @param token
	 *            the token
	 */
	private void afterLoginSuccess(final String token) {
		PersonSettingsPreference personSettingsPreference = PersonSettingsPreference
				.getInstance();
		boolean showEvent = personSettingsPreference.getPersonSettingsResponse(
				getActivity()).isEasyEventSelection();
		boolean isMainEvent = EventPreference.getInstance().isSelectedEventMainEvent(
				getActivity());
		// If easy event selection is off and the selected event is not the main event, the user is
		// alerted. After the alert is confirmed, event and user data are cleared and home opens.
		// The success callback is not called on this route.
		if (!showEvent && !isMainEvent) {
			MyEvent doAfterCallback = new MyEvent() {
				@Override
				public void call() {
					resetEvent();
					// open home activity
					openMainActivity();
				}
			};
			notifyUser(doAfterCallback);
		} else {
			// connect to websockets
			WebSocketMaster.getInstance().login(token, SettingsPreference.getSelectedEvent(),
					EventPreference.getInstance().getEventResponse() != null);
			// The websocket login runs before the success callback.
			executeSuccessCallback();
		}
	}

	private void notifyUser(MyEvent doAfterCallback) {
		// With no activity, no alert is shown and doAfterCallback never runs, so the event is not
		// reset.
		if (getActivity() != null) {
			Util.showAlertOkayWithoutTitle(getActivity(), getActivity().getString(com.caltelin.tabgame.R.string.demo_login_unauthorized_event), doAfterCallback);
		}
	}

	private void resetEvent() {
		TGWaypointList.updateNextTime(true);
		// The event-update timestamp goes back to 0, together with updateNextTime(true) on the
		// waypoint list.
		EventPreference.getInstance().setCurrentTimeMillisForEventUpdate(getActivity(), 0L);
		SettingsPreference.clearEventBasedData(getActivity());
		SettingsPreference.clearUserBasedData(getActivity());
		SettingsPreference.storeSelectedEventID(0);
	}

	private void openMainActivity() {
		Intent intent = new Intent(getActivity().getWindow().getDecorView().getContext(),
				LoginResponseHandler.getHomeClass());
		// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing home instance in the
		// task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(intent);
	}

	private void executeSuccessCallback() {
		// The success callback is optional; a null callback is skipped.
		if (successClb != null) {
			successClb.call();
		}
	}
}
