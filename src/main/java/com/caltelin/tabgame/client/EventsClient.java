package com.caltelin.tabgame.client;

import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EventListResponse;
import com.caltelin.tabgame.response.EventListResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper;

import java.util.Map;

/**
 * Performs the call to retrieve all events from the server.
 * 
 */
public class EventsClient extends JsonClient<EventListResponse, EventListResponseFactory> {
    
    private static final String LOG_TAG = EventsClient.class.getSimpleName();
    
    /**
     * The tag is taken from the simple class name.
     */
    protected String getLogTag() {
        return LOG_TAG;
    }

    public EventsClient(final EventListResponseFactory responseFactory, final boolean showProgressbar) {
        super(responseFactory, showProgressbar);
    }

    @Override
    protected Map<String, String> getUseCaseParams(ServerUrlMapper.UseCase uc) {
        // always send the token, whether the use case needs authentication or not
        setParameter(PARAM_TOKEN, SettingsPreference.getToken());

        // The token is written into the client's own map before super copies it. It therefore also
        // stays there for later requests until the parameters are cleared.
        return super.getUseCaseParams(uc);
    }

}
