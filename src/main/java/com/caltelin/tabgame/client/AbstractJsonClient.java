package com.caltelin.tabgame.client;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.client.monitor.CancelHandler;
import com.caltelin.tabgame.client.monitor.IndicatorMonitor;
import com.caltelin.tabgame.client.monitor.TaskMonitor;
import com.caltelin.tabgame.exceptions.AuthenticationException;
import com.caltelin.tabgame.exceptions.JsonClientException;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.ErrorResponseFactory;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.responsehandler.ResponseHandler;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.ServerUrlMapper.UseCase;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Abstract implementation of a JSON client.
 * </p>
 * 
 * <p>
 * A JsonClient is used to send a request to the server. The JsonClient is able
 * to send the request synchronously or asynchronously. If the request is send
 * asynchronously the {@link AbstractJsonClient} uses an {@link AsyncTask} to
 * process the next HTTP-request in a different thread, and uses one of the
 * {@link ResponseHandler} methods on the UI-Thread to process the
 * response.
 * </p>
 * 
 * <p>
 * In case of synchronously requests the {@link AbstractJsonClient} directly
 * throws a {@link JsonClientException} if the request could not be sent and/or
 * the response could not be parsed.
 * </p>
 * 
 */
public abstract class AbstractJsonClient<R extends Response, RF extends ResponseFactory<R>> implements IJsonClient<R, RF> {

    /**
     * Both timeouts are in milliseconds: 60000 lets a request wait up to a minute to connect, and
     * again up to a minute between received packets.
     */
    private static final String LOG_TAG = AbstractJsonClient.class.getName();
    public static final String PARAM_EVENT_ID = "eventId";
    public static final String PARAM_LANG = "lang";
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_APP_IDENTIFIER = "appId";
    public static final String PARAM_APP_VERSION = "appVersion";
    public static final String PARAM_APP_PLATFORM = "platform";
    private static final int TIMEOUT_CONNECTION = 60000;
    private static final int TIMEOUT_SOCKET = 60000;

    /**
     * Holds the request of the latest synchronous send so cancelRequest can abort it. Each send
     * replaces it, so only the most recent request can be aborted.
     */
    private HttpPost postMethod;

    /**
     * When set to a positive value, getUseCaseParams uses this instead of the selected event.
     * Nothing here resets it, so it applies to every later request until it is set again.
     */
    private Integer EVENT_ID_TO_USE_ONCE = null;

    private final RF responseFactory;
    private final ErrorResponseFactory errorResponseFactory;

    /**
     * A map containing the parameters send with the request.
     */
    private final Map<String, String> params = new HashMap<String, String>();

    /**
     * The {@link CalteLinResponseHandler} used to parse the result of the HTTP-Request.
     */
    private final CalteLinResponseHandler httpHandler = new CalteLinResponseHandler();

    /**
     * Defines if a progressdialog will be shown while executing this client
     * asynchronously or not.
     */
    protected boolean showProgressbarWhileLoading = true;

    /**
     * Shows a progress monitor by default.
     */
    protected AbstractJsonClient(final RF responseFactory) {
        this(responseFactory, true);
    }

    protected AbstractJsonClient(final RF responseFactory, final boolean showProgressbar) {
        this.showProgressbarWhileLoading = showProgressbar;
        this.responseFactory = responseFactory;
        this.errorResponseFactory = new ErrorResponseFactory();
    }

    /**
     * @return the responseFactory
     */
    protected RF getResponseFactory() {
        return responseFactory;
    }

    /**
     * @return the httpHandler
     */
    protected CalteLinResponseHandler getHttpHandler() {
        return httpHandler;
    }

    /**
     * checks if the last JSON Request resulted in an error response or not.
     * 
     * @return true if the last JSON Request resulted in an error response,
     *         false otherwise
     */
    public boolean receivedError() {
        // The flags come from the single handler shared by all requests of this client, so they
        // describe the latest response it processed.
        return httpHandler.isErrorResponse();
    }

    /**
     * Null until an error response with a readable body has been processed.
     */
    public Map<String, String> getErrors() {
        return httpHandler.getErrors();
    }
    
    /**
     * checks if the last request resulted in an authentication error response
     * 
     * @return true if the last JSON request resulted in an authentication error
     *         response. false otherwise
     */
    public boolean receivedAuthError() {
        return httpHandler.isAuthenticationErrorResponse();
    }

    /**
     * Set the eventId temporarily
     * 
     * @param EVENT_ID_TO_USE_ONCE
     */
    public void setEventIDTemporarity(Integer EVENT_ID_TO_USE_ONCE) {
        this.EVENT_ID_TO_USE_ONCE = EVENT_ID_TO_USE_ONCE;
    }

    /**
     * Cancels the @HttpPost
     */
    public void cancelRequest() {
        // Null before the first send. After a finished request this aborts nothing that is still
        // running.
        if (postMethod != null) {
            postMethod.abort();
        }
    }

    @Override
    public void clearParameters() {
        params.clear();
    }

    @Override
    public void clearAndSetParameters(IParamsHolder<?> holder) {
        // Clears first, so a null holder leaves the client with no parameters.
        clearParameters();
        if (holder != null) {
            params.putAll(holder.pullParams());
        }
    }

    @Override
    public String setParameter(String key, String value) {
        // Returns the value previously stored under the key, or null.
        return params.put(key, value);
    }

    /**
     * Existing keys are overwritten by the values in p.
     */
    public void setParameter(Map<String, String> p) {
        params.putAll(p);
    }

    @Override
    public String getParameter(String key) {
        return params.get(key);
    }

    /**
     * Returns the Map which should be sent to the server.
     * 
     * @return a map containing the parameter that should be send to the server
     */
    protected Map<String, String> getParams() {
        // Returns the live map, not a copy, so changes made through it affect every later request.
        return params;
    }

    /**
     * Returns a Map which should be sent to the server for the given use case.
     * The returned map also includes global parameters like the token or the
     * selected language and event.
     * 
     * @return a map containing all global parameters and the parameters that
     *         should be send to the server
     */
    protected Map<String, String> getUseCaseParams(final UseCase useCase) {
        // add a copy of the current parameters
        Map<String, String> useCasePrams = new HashMap<String, String>(getParams());

        // add global parameters
        if (useCase.useAuthentication()) {
            // The token is only added for use cases that require authentication. EventsClient adds
            // it for all of its use cases.
            useCasePrams.put(PARAM_TOKEN, SettingsPreference.getToken());
        }

        // a temporarily set event id wins over the selected event
        useCasePrams.put(PARAM_EVENT_ID, String.valueOf(EVENT_ID_TO_USE_ONCE != null && EVENT_ID_TO_USE_ONCE > 0
                ? EVENT_ID_TO_USE_ONCE : SettingsPreference.getSelectedEvent()));

        // App id and version always overwrite caller values. The platform below is only filled in
        // when absent, so a caller may supply its own, e.g. "Android (4.4.2)" is the default form.
        useCasePrams.put(PARAM_APP_IDENTIFIER, TabtourApp.APP_IDENTIFIER);
        useCasePrams.put(PARAM_APP_VERSION, TabtourApp.APP_VERSION);
        if (!useCasePrams.containsKey(PARAM_APP_PLATFORM)) {
            useCasePrams.put(PARAM_APP_PLATFORM, "Android (" + Build.VERSION.RELEASE + ")");
        }

        // The selected language always overwrites a caller-supplied value.
        useCasePrams.put(PARAM_LANG, SettingsPreference.getSelectedLanguage());

        // Only the copy carries the global values; the client's own parameter map is left
        // unchanged.
        return useCasePrams;
    }

    /**
     * Sends the JSON Request to the server by using the given @UseCase and the
     * currently added parameters. This is done synchronously, so this method
     * will block. The response is passed to the given handler.
     */
    @Override
    public <RH extends ResponseHandler<R>> void send(final UseCase useCase, final RH handler) throws JsonClientException, AuthenticationException {
        JSONObject response = null;
        try {
            // A failed request or an unparsable body is reported through handler.onException and
            // ends the call, so handleResponse never runs for it.
            response = send(useCase);
        } catch (JsonClientException ex) {
            handler.onException(ex, useCase);
            return;
        }
        // The flags are read right after send, so they still describe this request's HTTP status.
        handleResponse(handler, response, httpHandler.isErrorResponse(), httpHandler.isAuthenticationErrorResponse());
    }

    /**
     * Sends the JSON Request to the server by using the given @UseCase and the
     * currently added parameters. This is done synchronously, so this method
     * will block.
     * 
     * @return the response which the server sent on the JSON request
     */
    protected JSONObject send(final UseCase useCase) throws JsonClientException {
        Log.d(LOG_TAG, "send data synchronously to " + useCase + ": " + params);
        ServerUrlMapper urlMapper = ServerUrlMapper.getInstance();
        String apiUrl = urlMapper.getCommunicationURLFor(useCase);

        String resultData = null;

        // create a new HttpClient and set timeout.
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);
        // A new client per call, so timeouts and connection state never carry over between
        // requests.
        HttpClient httpclient = new DefaultHttpClient(httpParams);

        Log.d(LOG_TAG, "url: " + apiUrl);

        // Stored in the field before execution so cancelRequest, called from another thread, can
        // abort it while execute blocks.
        postMethod = new HttpPost(apiUrl);

        try {

            // create the HTTP Entity, which contains the params that will be
            // passed to the requested URL
            HttpEntity entity = createHttpEntity(useCase);

            postMethod.setEntity(entity);

            // The handler returns the body text. For status 500 and above it throws
            // HttpResponseException, an IOException, which ends in the catch below. Codes 300 to
            // 499 return normally with the error flags set.
            resultData = httpclient.execute(postMethod, httpHandler);

            Log.d(LOG_TAG, "got response for " + useCase + " (httpCode=" + httpHandler.getHttpStatusCode() + "): " + resultData);
        } catch (IOException e) {
            // Any IOException from execute, including one from an aborted request, is reported as
            // a JsonClientException.
            throw new JsonClientException("Unable to send request to " + apiUrl, e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        JSONObject result = null;

        try {
            // Surrounding whitespace is stripped before parsing. Error bodies are parsed here as
            // well.
            result = new JSONObject(resultData == null ? "" : resultData.trim());
        } catch (JSONException jsonEx) {
            // The raw body is kept in the message to show what the server sent.
            throw new JsonClientException("Unable to parse json response '" + resultData + "'", jsonEx);
        }

        return result;
    }

    /**
     * Handles the response of a performed JSON request. Parses
     * the response as an regular object or as an error object, depending if the
     * <code>isErrorResponse</code> parameter is true or not. If
     * <code>isAuthenticationErrorResponse</code> is true an
     * AuthenticationException is given to the handler.
     * 
     * @param actHandler
     *            the handler handling the response
     * @param response
     *            the {@link JSONObject} of the performed JSON request
     * @param isErrorResponse
     *            indicates if this response contains an error message or not.
     * @param isAuthenticationErrorResponse
     *            indicates if the authentication token used is valid or not
     */
    protected <RH extends ResponseHandler<R>> void handleResponse(final RH actHandler,
            final JSONObject response,
            boolean isErrorResponse,
            boolean isAuthenticationErrorResponse) {
        try {
            // The auth check comes before the generic error branch, so a 401 never reaches onError
            // unless the handler cleared the auth flag.
            if (!isErrorResponse) {
                actHandler.onSuccess(responseFactory.createResponse(response));
            } else {
                // if there was something wrong with the auth-token handle
                // the error
                if (isAuthenticationErrorResponse) {
                    // Handlers receive null as use case here and in the catches below, unlike in
                    // send.
                    actHandler.onException(new AuthenticationException("Token is not valid"), null);
                } else {
                    actHandler.onError(errorResponseFactory.createResponse(response));
                }
            }
        } catch (ResponseException e) {
            // Failures of the factories and of the handler callbacks are both passed on as
            // JsonClientException.
            actHandler.onException(new JsonClientException("Unable to create a response", e), null);
        } catch (ResponseHandlerException e) {
            actHandler.onException(new JsonClientException("Unable to parse json response", e), null);
        }
    }

    @Override
    public <RH extends ResponseHandler<R>> void sendAsync(final UseCase useCase, final RH handler) {
        Log.d(LOG_TAG, "send data asynchronously to " + useCase + ": " + params);
        // A new task per call, because an AsyncTask instance can be executed only once.
        new AsynchCaller<R, RH, RF>(this, handler, useCase).execute(useCase);
    }

    /**
     * Creates the {@link HttpEntity}, filled with by the parameters of this
     * {@link JsonClient}.
     * 
     * @param useCase
     *            the {@link UseCase} which determines the URL the parameters
     *            will be sent to. Must not be null.
     * @return the created {@link HttpEntity}
     * @throws JsonClientException
     */
    protected abstract HttpEntity createHttpEntity(UseCase useCase) throws JsonClientException;

    public boolean showsProgressDialog() {
        return this.showProgressbarWhileLoading;
    }

    /**
     * AsynchCaller makes it possible to send a request to the Server in a
     * background process.
     * 
     */
    private static class AsynchCaller<R extends Response, RH extends ResponseHandler<R>, RF extends ResponseFactory<R>> extends
            AsyncTask<Object, Integer, JSONObject> implements CancelHandler {

        private final UseCase useCase;
        private final AbstractJsonClient<R, RF> jsonClient;
        private final RH responseHandler;

        /**
         * Set on the background thread and read in onPostExecute. AsyncTask makes the work of
         * doInBackground visible there.
         */
        private DorvarioException exception;
        /**
         * Stays null when the progress dialog is disabled, so every use checks for null.
         */
        private TaskMonitor monitor = null;
        private boolean errorResponse;
        private boolean authErrorResponse;

        public AsynchCaller(final AbstractJsonClient<R, RF> jsonClient, final RH responseHandler, final UseCase useCase) {
            this.jsonClient = jsonClient;
            this.responseHandler = responseHandler;
            this.useCase = useCase;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String message = "";
            // A resource id of 0 means the use case has no message, and an empty text is shown.
            if (useCase.getStringResourceId() != 0)
                message = ActivityUtil.getCurrentContext().getString(useCase.getStringResourceId());

            // control the progress of sending the request
            if (jsonClient.showsProgressDialog()) {
                // 10 units, matching publishProgress(1) at the start of doInBackground and
                // publishProgress(9) at its end.
                monitor = IndicatorMonitor.getInstance().createNewSubMonitor(10, this, message);
            }
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            // publishProgress forwards to onProgressUpdate on the UI thread.
            publishProgress(1); // one pick work is done

            try {

                // is cases where the app is not connected valid do not try to send the request
                if ((useCase.isLazySending() || useCase.justUseWithFastConnection()) && (!useCase.justUseWithFastConnection() || !Util.hasFastConnection())) {
                    // Without a login the request is neither queued nor sent.
                    if (useCase.useAuthentication() && !SettingsPreference.isLoggedIn()) {
                        throw new AuthenticationException("No valid token");
                    } else {
                        if (useCase != null && jsonClient != null) {
                            // Only use cases marked cacheRequest are queued for later; the others
                            // are just reported offline.
                            if (useCase.cacheRequest()) {
                                // add the request to the JsonClientQueue
                                EventResponse eventResponse = EventPreference.getInstance().getEventResponse();

                                if (eventResponse != null) {
                                    // Stays -1 when the event id cannot be parsed, and the request
                                    // is then queued under -1.
                                    int eventId = -1;
                                    try {
                                        eventId = Integer.parseInt(eventResponse.getId_event());
                                    } catch (NumberFormatException err) {
                                        Log.e(LOG_TAG, "Could not parse " + eventResponse.getId_event());
                                    }

                                    // Queues getParams(), the client's own parameters without the
                                    // token, event id and other global values.
                                    JsonClientQueue.getInstance().add(eventId, useCase, jsonClient.getParams());
                                } else {
                                    // No event loaded yet (a team name asked at login): queued under the selected event.
                                    JsonClientQueue.getInstance().add(SettingsPreference.getSelectedEvent(), useCase, jsonClient.getParams());
                                }
                            }
                        }

                        // Thrown after queuing too, so the handler's onOffline runs for every use
                        // case that takes this branch.
                        throw new OfflineClientException("no fast connection");
                    }
                }

                JSONObject sendResult = jsonClient.send(useCase);
                errorResponse = jsonClient.httpHandler.isErrorResponse();
                authErrorResponse = jsonClient.httpHandler.isAuthenticationErrorResponse();
                return sendResult;
            } catch (JsonClientException ex) {
                // A failed send is reported as offline, so network and JSON errors reach
                // onOffline, not onException.
                this.exception = new OfflineClientException(ex);
            } catch (OfflineClientException ex) {
                this.exception = ex;
            } catch (AuthenticationException ex) {
                this.exception = ex;
            } finally {
                // In finally so the remaining 9 units are reported on success and failure alike.
                publishProgress(9); // request was send, response is not yet
                                    // parsed
            }

            // Null tells onPostExecute to look at exception, which every catch above has set.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (monitor != null && progress != null && progress.length > 0)
                monitor.worked(progress[0]);
        }

        @Override
        protected void onCancelled() {
            Log.w(LOG_TAG, "sending data asynchronously to " + this.useCase + " has been cancelled");
            if (monitor != null) {
                monitor.cancel();
                monitor = null;
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(JSONObject response) {

            try {
                if (response == null) {
                    // exception is never null here, because only the catch paths in doInBackground
                    // return null.
                    if (exception instanceof OfflineClientException) {
                        this.responseHandler.onOffline((OfflineClientException) exception, useCase);
                    } else {
                        this.responseHandler.onException(exception, this.useCase);
                    }

                } else {
                    // Captured in doInBackground right after send, so they belong to this
                    // request's response.
                    boolean isAuthenticationErrorResponse = this.authErrorResponse;
                    boolean isErrorResponse = this.errorResponse;
                    jsonClient.handleResponse(this.responseHandler, response, isErrorResponse, isAuthenticationErrorResponse);
                }
            } finally {
                // In finally so the monitor closes even if a handler callback throws.
                if (monitor != null)
                    monitor.done();
            }

        }

        @Override
        public void doCancel() {
            // lets use the cancel method of the AsyncTask
            cancel(true);
            jsonClient.cancelRequest();
        }

    }

    /**
     * Turns an HTTP response into its body text and records status flags for the client to read
     * afterwards. There is one instance per client, so the flags reflect the latest response.
     */
    private static class CalteLinResponseHandler implements org.apache.http.client.ResponseHandler<String> {

        private int httpStatusCode;
        private boolean isAuthError;
        private boolean isErrorResponse;
        private Map<String, String> errors;

        @Override
        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            StatusLine statusLine = response.getStatusLine();
            HttpEntity entity = response.getEntity();

            this.httpStatusCode = statusLine.getStatusCode();

            Log.d(LOG_TAG, "statusCode: " + this.httpStatusCode);
            // 401 marks an authentication error, unless the error body lists "permissing" (see
            // below).
            isAuthError = (httpStatusCode == 401);
            // the request is an error request, if the status code is 3XX or
            // bigger
            isErrorResponse = (httpStatusCode >= 300);

            // The flags above are already set when this throws, so after a 5xx isErrorResponse()
            // is true while no body is returned.
            if (httpStatusCode >= 500) {
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }

            // If there is no errror return the JSON String
            String resultData = null;
            // Without an entity the body stays null.
            if (entity == null) {
            } else {
                resultData = EntityUtils.toString(entity);
            }

            // Next step, check if this was an error Response and if so
            // read the error messages
            if (isErrorResponse) {
                try {
                    JSONObject jsonObject = new JSONObject(resultData);

                    ErrorResponse errorResponse = new ErrorResponse(jsonObject);
                    this.errors = errorResponse.getErrors();

                    // a 401 with a "permissing" error is not treated as an
                    // authentication error
                    if (this.isAuthError && this.errors.containsKey("permissing")) {
                        this.isAuthError = false;
                    }

                    // intentionally no throw, just log the exception
                } catch (JSONException jExcep) {
                    Log.e(LOG_TAG, "Error converting error message to JSON.", jExcep);
                } catch (ResponseException rExcep) {
                    Log.e(LOG_TAG, "Error converting error message to JSON.", rExcep);
                } catch (NullPointerException npe) {
                    Log.e(LOG_TAG, "Error converting error message to JSON.", npe);
                }
            }

            // For 3xx and 4xx the error body is returned too, so the client parses it and passes
            // it to the error factory.
            return resultData;
        }

        /**
         * Checks if the last request was an authentication failure responce.
         * 
         * @return true if the last JSON sent request was an authentication
         *         failure response, false otherwise
         */
        public boolean isAuthenticationErrorResponse() {
            return isAuthError;
        }

        /**
         * checks if the last request was an error response.
         * 
         * @return true if the last JSON sent request was an error response,
         *         false otherwise
         */
        public boolean isErrorResponse() {
            return isErrorResponse;
        }

        /**
         * Returns the list with indescriped errors. Map key is the name of the
         * field which caused an error and the Map value is the message, why it
         * caused an error.
         * 
         * @return the list with indescriped errors, or null if no error
         *         response has been read yet.
         */
        public Map<String, String> getErrors() {
            return errors;
        }

        /**
         * 0 until the first response has been handled.
         */
        protected int getHttpStatusCode() {
            return httpStatusCode;
        }
    }
}
