/*
 * Logs a user in with a scanned QR code. The code's value is sent to the server, and a returned
 * person is cached together with its settings and login token. The callback runs after any
 * response, with or without content, and also when the client is offline.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.DorvarioQR;
import com.caltelin.tabgame.preferences.PersonPreference;
import com.caltelin.tabgame.preferences.PersonSettingsPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.PersonResponse;
import com.caltelin.tabgame.response.PersonResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper.UseCase;
import com.caltelin.tabgame.viewadapter.IParamsHolder;
import com.caltelin.tabgame.viewadapter.ParamsHolder;

public class LoginQRUserController
		extends
		AbstractServerRequestUseCaseController<PersonResponse, PersonResponseFactory> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = LoginQRUserController.class
			.getName();

	private MyEvent callback;

	/**
	 * Source of the qr parameter; when it is null, no qr value is sent.
	 */
	private DorvarioQR dorvarioQR;
	
	private boolean showProgressbarWhileLoading;

	public LoginQRUserController(Activity activity, DorvarioQR dorvarioQR, MyEvent callback, boolean showProgressbarWhileLoading) {
		super(activity);
		this.dorvarioQR = dorvarioQR;
		this.callback = callback;
		this.showProgressbarWhileLoading = showProgressbarWhileLoading;
	}

	@Override
	protected void displayResponseContent(PersonResponse jsonResponse)
			throws UseCaseControllerException {

		// A null response skips all saving but still reaches the callback.
		if (jsonResponse != null) {
			PersonPreference.getInstance().savePersonResponse(jsonResponse,
					getActivity());

			PersonSettingsPreference.getInstance().savePersonSettingsResponse(
					jsonResponse.getSettingsResponse(), getActivity());

			// Replaces the stored token, which other controllers read, for example the web-socket
			// logout in ChooseEventController.
			SettingsPreference.storeToken(jsonResponse.getToken());
		}
		runCallback();
	}

	@Override
	protected PersonResponseFactory getResponseFactory() {
		return new PersonResponseFactory();
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		IParamsHolder<Activity> params = new ParamsHolder<Activity>(
				getActivity());
		if (dorvarioQR != null) {
			// ReadNewEventController may send this same value as a waypoint id, but here it is
			// always sent as qr.
			params.setParameter("qr", dorvarioQR.getEventIdOrQr());
		}
		return params;
	}

	@Override
	protected UseCase getUseCase() {
		return UseCase.QR_LOGIN;
	}

	@Override
	protected boolean showProgressbarWhileLoading() {
		return showProgressbarWhileLoading;
	}

	@Override
	protected void onOfflineResponse(OfflineClientException e,
			UseCase completedUseCase) {
		// When offline, nothing is saved and the superclass handler is not called; only the
		// callback runs.
		runCallback();
	}

	private void runCallback() {
		if (callback != null) {
			callback.call();
		}
	}

}
