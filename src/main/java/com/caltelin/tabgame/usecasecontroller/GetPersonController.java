/*
 * Loads the signed-in person from the server, caches the person and their settings, and then runs
 * the optional callback. The callback also runs when the client is offline, so callers continue
 * without fresh data.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.preferences.PersonPreference;
import com.caltelin.tabgame.preferences.PersonSettingsPreference;
import com.caltelin.tabgame.response.PersonResponse;
import com.caltelin.tabgame.response.PersonResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper.UseCase;
import com.caltelin.tabgame.viewadapter.IParamsHolder;
import com.caltelin.tabgame.viewadapter.ParamsHolder;

public class GetPersonController extends
		AbstractServerRequestUseCaseController<PersonResponse, PersonResponseFactory> {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = GetPersonController.class.getName();

	/**
	 * Sent as the throwError request parameter, with the fixed value "false".
	 */
	private static final String throwError = "false";

	private MyEvent callback;
	
	/**
	 * Lets each caller decide whether this request shows a progress bar.
	 */
	private boolean showProgressbarWhileLoading;

	public GetPersonController(Activity activity, MyEvent callback, boolean showProgressbarWhileLoading) {
		super(activity);
		this.callback = callback;
		this.showProgressbarWhileLoading = showProgressbarWhileLoading;
	}

	@Override
	protected void displayResponseContent(PersonResponse jsonResponse)
			throws UseCaseControllerException {
		// The person response is saved before its nested settings, and both are stored before the
		// callback runs, so the callback reads the new data.
		PersonPreference.getInstance().savePersonResponse(jsonResponse,
				getActivity());

		PersonSettingsPreference.getInstance().savePersonSettingsResponse(
				jsonResponse.getSettingsResponse(), getActivity());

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
		params.setParameter("throwError", throwError);
		return params;
	}

	@Override
	protected UseCase getUseCase() {
		return UseCase.GETUSER;
	}

	@Override
	protected boolean showProgressbarWhileLoading() {
		return showProgressbarWhileLoading;
	}

	@Override
	protected void onOfflineResponse(OfflineClientException e,
			UseCase completedUseCase) {
		// Offline handling skips the superclass handler and only runs the callback, so the caller
		// is not left waiting.
		runCallback();
	}

	/**
	 * Shared by the success and offline paths; a null callback is ignored.
	 */
	private void runCallback() {
		if (callback != null) {
			callback.call();
		}
	}

}
