/*
 * Switches the app to a chosen event. preExecute clears event-based data when no event is given or
 * when its id differs from the stored selection. doWork then logs out of the web socket, and if
 * the id really changed it deletes private storage, saves the new event, stores its id and resets
 * the update state. It runs the optional callback last. Any failure in doWork becomes a
 * UseCaseControllerException carrying a loading-error message.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;

import com.caltelin.tabgame.AbstractServiceActivity;
import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.StorageUtil;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.io.File;

public class ChooseEventController extends AbstractUseCaseController {

	private final static String LOG_TAG = ChooseEventController.class.getName();

	/**
	 * The event to switch to; setEvent lets it be supplied after construction, before the
	 * controller is executed.
	 */
	private EventResponse eventResponse = null;

	private MyEvent callback = null;

	public ChooseEventController(Activity activity) {
		this(activity, null, null);
	}

	public ChooseEventController(Activity activity,
			EventResponse eventResponse, MyEvent callback) {
		super(activity);
		this.eventResponse = eventResponse;
		this.callback = callback;
	}

	public EventResponse getEvent() {
		return eventResponse;
	}

	public void setEvent(EventResponse eventResponse) {
		this.eventResponse = eventResponse;
	}

	@Override
	protected void preExecute() throws UseCaseControllerException {
		// The stored id is turned into a string and compared with the event's string id, so a
		// stored 5 matches "5".
		if (getEvent() == null || !String.valueOf(SettingsPreference.getSelectedEvent())
				.equals(getEvent().getId_event())) {
			SettingsPreference.clearEventBasedData(getDecorView().getContext());
		}
	}

	@Override
	protected void doWork() throws UseCaseControllerException {
		try {
			// Holds the stored selection, which is read before storeSelectedEventID replaces it
			// below.
			Integer idNewEvent = SettingsPreference.getSelectedEvent();
			String idEventAsString = getEvent().getId_event();

			Integer idEvent = Integer.valueOf(1);
			// A non-numeric event id throws here and ends in the loading-error exception.
			idEvent = Integer.parseInt(idEventAsString);
			// The socket session is logged out for the previously stored event in every case, even
			// when the same event is chosen again.
			WebSocketMaster.getInstance().logout(
					SettingsPreference.getToken(), idNewEvent);

			// a different event was chosen -> reset event based data
			if (idNewEvent.intValue() != idEvent.intValue()) {

				// Deletes the whole private storage directory so that no files from the old event
				// remain.
				String pathToDeleteGeofenceFiles = StorageUtil.getPrivateDir(false);
				StorageUtil.deleteDirectory(new File(pathToDeleteGeofenceFiles));	
				
				SettingsPreference.clearEventBasedData(getDecorView()
						.getContext());
				EventPreference.getInstance().saveEventResponse(getEvent(),
						getDecorView().getContext());

				SettingsPreference.storeSelectedEventID(idEvent);
				// Resetting the event-update time to zero, flagging a new selection and calling
				// TGWaypointList.updateNextTime(true) prepare fresh data for the new event.
				EventPreference.getInstance()
						.setCurrentTimeMillisForEventUpdate(
								getDecorView().getContext(), 0L);

				EventPreference.getInstance().setNewSelectedEvent(
						getDecorView().getContext(), true);

				TGWaypointList.updateNextTime(true);

				// A service activity in the foreground is reset to the new event's location.
				if (ActivityUtil.getCurrentActivity() instanceof AbstractServiceActivity){
					AbstractServiceActivity abstService = (AbstractServiceActivity) ActivityUtil
							.getCurrentActivity();
					abstService.resetToEventLocation();
				}
			}
		} catch (Exception e) {
			throw new UseCaseControllerException(getDecorView().getContext()
					.getString(R.string.event_error_loading));
		}
		// The callback runs only when the block above completes without an exception.
		if (callback != null) {
			callback.call();
		}

	}
}
