package com.caltelin.tabgame.client;

import android.location.Location;

import com.caltelin.tabgame.response.QuestListResponse;
import com.caltelin.tabgame.response.QuestListResponseFactory;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ServerUrlMapper;

import java.util.Map;

public class WaypointJsonClient extends JsonClient<QuestListResponse, QuestListResponseFactory> {

    private static final String LOG_TAG = WaypointJsonClient.class.getCanonicalName();
    /**
     * page and sendPosition are kept in fields and read back by getUseCaseParams, so they stay set
     * for later requests on this instance.
     */
    private Integer page = null;
    private Location location;
    private boolean sendPosition = false;

    public WaypointJsonClient(Location location, boolean changeKeys) {
        super(new QuestListResponseFactory(location), changeKeys);
        this.location = location;
    }

    /**
     * Request a list of WP
     * 
     * @param page
     *            the page to request, can be <code>null</code>
     * @param sendPosition
     *            whether to sent the passed location to the server
     * @param responseHandler
     *            response handler to asynchronously send the request to the
     *            server
     */
    public void requestWaypointList(Integer page, boolean sendPosition,
            AbstractResponseHandler<QuestListResponse> responseHandler) {
        this.page = page;
        this.sendPosition = sendPosition;
        super.sendAsync(ServerUrlMapper.UseCase.ALL_WP, responseHandler);
    }

    @Override
    protected Map<String, String> getUseCaseParams(ServerUrlMapper.UseCase useCase) {
        Map<String, String> parameters = super.getUseCaseParams(useCase);
        // A null page sends no page field. lat and lng need both sendPosition and a location, e.g.
        // "48.1371" and "11.5754".
        if (page != null) {
            parameters.put("page", page.toString());
        }
        if (sendPosition && location != null) {
            parameters.put("lat", String.valueOf(location.getLatitude()));
            parameters.put("lng", String.valueOf(location.getLongitude()));
        }
        return parameters;
    }

}
