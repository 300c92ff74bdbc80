package com.caltelin.tabgame.responsehandler;

import android.app.Activity;

import com.caltelin.tabgame.Player;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.PersonPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.PersonResponse;
import com.caltelin.tabgame.websockets.WebSocketMaster;

/**
 * Adds a token-taking onSuccess. The single-argument onSuccess from ResponseHandler is left to
 * subclasses.
 */
public abstract class LoginResponseHandler extends AbstractResponseHandler<PersonResponse> {

    private static final String LOG_TAG = LoginResponseHandler.class.getName();
    private static Class homeClass = Player.class;
    private boolean loginBecauseOfFailedAuthentication = true;

    protected LoginResponseHandler(Activity activity, Boolean loginBecauseOfFailedAuthentication) {
        super(activity);
        this.loginBecauseOfFailedAuthentication = loginBecauseOfFailedAuthentication;
    }

    /**
     * get the home class, where the home button position
     *
     * @return the home class
     */
    public static Class getHomeClass() {
        return homeClass;
    }

    /**
     * @param personResponse the personResponse object which includes the person data
     * @param token          the token used for the websocket login
     */
    public void onSuccess(PersonResponse personResponse, String token) throws ResponseHandlerException {
        //disconnect before login, maybe the last connection was not successfull disconnected
        WebSocketMaster.getInstance().logout(SettingsPreference.getToken(), SettingsPreference.getSelectedEvent());

        if (personResponse != null) {
            // With a null response the player id is not stored, but the websocket login still
            // runs.
            SettingsPreference.storePlayerID(personResponse.getId());
        }

        // A fresh login, not one recovering from failed authentication, clears event and user data
        // and resets the selected event to 0 before saving the new person.
        if (!this.loginBecauseOfFailedAuthentication) {

            TGWaypointList.updateNextTime(true);

            EventPreference.getInstance().setCurrentTimeMillisForEventUpdate(getActivity(), 0);
            SettingsPreference.clearEventBasedData(getActivity());
            SettingsPreference.clearGameLogs(); //this way only gps logs related to a player are available, but also a new player may see old event gps logs
            SettingsPreference.clearUserBasedData(getActivity());
            SettingsPreference.storeSelectedEventID(0);
            PersonPreference.getInstance().savePersonResponse(personResponse, getActivity());
        }

        // Runs after the reset, so a fresh login passes the cleared selected event. The last flag
        // says whether an event response is still stored.
        WebSocketMaster.getInstance().login(token, SettingsPreference.getSelectedEvent(), EventPreference.getInstance().getEventResponse() != null);
    }

}
