/*
 * Asks the server for an event described by a scanned QR code and hands the result to a callback.
 * A successful response passes the event. An error response, an exception or an offline client
 * first runs the superclass handling and then passes null. The callback therefore receives either
 * an event or null for each of these outcomes, and the QR type decides which request parameter
 * carries the scanned value.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.callbacks.MyResponseEvent;
import com.caltelin.tabgame.enums.DorvarioQRType;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.DorvarioQR;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.EventResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper.UseCase;
import com.caltelin.tabgame.viewadapter.IParamsHolder;
import com.caltelin.tabgame.viewadapter.ParamsHolder;

public class ReadNewEventController extends
		AbstractServerRequestUseCaseController<EventResponse, EventResponseFactory> {

	private static final String LOG_TAG = ReadNewEventController.class
			.getName();

	private DorvarioQR dorvarioQR;
	
	private boolean showProgressbarWhileLoading;
	
	/**
	 * Receives the event on success and null on any of the failure paths below.
	 */
	private MyResponseEvent callback;

	public ReadNewEventController(Activity activity, DorvarioQR dorvarioQR, boolean showProgressbarWhileLoading, MyResponseEvent callback) {
		super(activity);
		this.dorvarioQR = dorvarioQR;
		this.showProgressbarWhileLoading = showProgressbarWhileLoading;
		this.callback = callback;
	}

	@Override
	protected void displayResponseContent(EventResponse jsonResponse)
			throws UseCaseControllerException {
		if (callback != null){
			callback.call(jsonResponse);
		}
	}

	@Override
	protected EventResponseFactory getResponseFactory() {
		return new EventResponseFactory();
	}

	@Override
	protected IParamsHolder<Activity> getParams() {
		// The parameters are built from the scanned QR by the inner holder below.
		return new ReadEventParamsHolder(getActivity(), dorvarioQR);
	}

	@Override
	protected UseCase getUseCase() {
		return UseCase.READ_NEW_EVENT;
	}
	
	@Override
	protected void onErrorResponse(ErrorResponse response)
			throws UseCaseControllerException {
		// The superclass handles the error first, and only then does the callback learn of the
		// failure.
		super.onErrorResponse(response);
		onException();
	}
	
	@Override
	protected void onExceptionResponse(DorvarioException e, UseCase useCase) {

		super.onExceptionResponse(e, useCase);
		onException();
	}


	@Override
	protected void onOfflineResponse(OfflineClientException e,
			UseCase completedUseCase) {
		super.onOfflineResponse(e, completedUseCase);
		onException();
	}

	@Override
	protected boolean showProgressbarWhileLoading() {
		return showProgressbarWhileLoading;
	}
	
	/**
	 * Passing null is the only failure signal the callback gets, so it must treat null as "no
	 * event".
	 */
	private void onException(){
		if(callback != null){
			callback.call(null);
		}
	}

	/**
	 * Picks the request parameter from the QR type in its constructor.
	 */
	private class ReadEventParamsHolder extends
			ParamsHolder<Activity> {

		ReadEventParamsHolder(final Activity activity,  DorvarioQR dorvarioQR) {
			super(activity);
			if (dorvarioQR != null) {
				// A waypoint QR sends its value as microevent_id, and every other type sends it as
				// qr.
				if (dorvarioQR.getDorvarioQRType().equals(DorvarioQRType.WayPointQR)) {
					setParameter("microevent_id",
							dorvarioQR.getEventIdOrQr());
				} else {
					setParameter("qr", dorvarioQR.getEventIdOrQr());
				}
			} else {
				// With no QR, the literal "emptyQR" is sent, so the request carries either a qr or
				// a microevent_id parameter in every case.
				setParameter("qr", "emptyQR");
			}
		}
	}

}
