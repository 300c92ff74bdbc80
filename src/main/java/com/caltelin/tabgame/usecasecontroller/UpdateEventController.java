/*
 * Requests an event update from the server without a progress bar, but only while the user is
 * logged in and no UPDATE_EVENT request is already in the client queue. preExecute and doWork each
 * repeat both checks, so each base step is skipped separately whenever the checks fail at that
 * moment.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.preferences.ClientQueuePreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.EventResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

/**
 * Runs the event update request, only when logged in and no such request is queued yet
 */
public class UpdateEventController extends
		AbstractServerRequestUseCaseController<EventResponse, EventResponseFactory> {
	
	@SuppressWarnings("unused")
	private static final String LOG_TAG = UpdateEventController.class.getName();
	
	public UpdateEventController(Activity activity) {
		super(activity);
	}
	
	@Override
	protected void preExecute() throws UseCaseControllerException {
		if (!SettingsPreference.isLoggedIn()) return;
		// Avoids queuing a second UPDATE_EVENT request while one is still waiting.
		if (ClientQueuePreference.getInstance().hasUseCase(getActivity(), getUseCase())) return;
		
		super.preExecute();
	}

	@Override
	protected void doWork() throws UseCaseControllerException {
		// Checked again because the login or queue state may have changed since preExecute.
		if (!SettingsPreference.isLoggedIn()) return;
		if (ClientQueuePreference.getInstance().hasUseCase(getActivity(), getUseCase())) return;
		
		super.doWork();
	}
	
	@Override
	protected void displayResponseContent(EventResponse response) throws UseCaseControllerException {
		// not needed here
	}
	
	@Override
	protected ServerUrlMapper.UseCase getUseCase() {
		return ServerUrlMapper.UseCase.UPDATE_EVENT;
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		// The update request carries no parameters.
		return null;
	}

	@Override
	protected EventResponseFactory getResponseFactory() {
		return new EventResponseFactory();
	}

	@Override
	protected boolean showProgressbarWhileLoading() {
		return false;
	}
}
