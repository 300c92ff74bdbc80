/*
 * Sends a use case's parameters as an application/x-www-form-urlencoded body by turning the map
 * from getUseCaseParams into name/value pairs.
 */
package com.caltelin.tabgame.client;

import android.util.Log;

import com.caltelin.tabgame.exceptions.JsonClientException;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * JSON Client sending its parameters form-encoded
 * 
 * @param <R>
 *            Response extending the Response Interface
 * @param <RF>
 *            ResponseFactory to generate a custom response
 */
public class JsonClient<R extends Response, RF extends ResponseFactory<R>> extends
        AbstractJsonClient<R, RF> {

    private static final String LOG_TAG = JsonClient.class.getCanonicalName();

    public JsonClient(RF responseFactory) {
        super(responseFactory);
    }

    public JsonClient(RF responseFactory, boolean changeKeys) {
        super(responseFactory, changeKeys);
    }

    @Override
    protected HttpEntity createHttpEntity(ServerUrlMapper.UseCase useCase) throws JsonClientException {
        // Subclasses can add entries by overriding getUseCaseParams, as WaypointJsonClient does
        // for page and position, so the body reflects those overrides.
        Map<String, String> tmp = getUseCaseParams(useCase);
        Log.d(LOG_TAG, "Using the following parameters " + tmp);
        // Sized to the map, since each entry becomes exactly one pair.
        List<NameValuePair> nvpl = new ArrayList<NameValuePair>(tmp.size());
        for (String key : tmp.keySet()) {
            String value = tmp.get(key);
            nvpl.add(new BasicNameValuePair(key, value));
        }
        try {
            // The UnsupportedEncodingException declared by this constructor is wrapped so callers
            // only handle JsonClientException, with the parameters in the message for logging.
            return new UrlEncodedFormEntity(nvpl);
        } catch (UnsupportedEncodingException e) {
            throw new JsonClientException("Unable to create HttpEntity from parameters " + tmp, e);
        }
    }
}
