/*
 * Persists outgoing requests through ClientQueuePreference and sends them one at a time on a
 * background thread, so work queued offline reaches the server later. add stamps a date, saves the
 * request and calls start, which launches run on a new thread only when the isRunning flag flips
 * from false to true. Each pass, run takes the first stored item, sends it with a JsonClient or,
 * for file items, a FileUploadClient, and then clears, re-queues or keeps it depending on the
 * outcome; successful results go to the JsonQueueHandler. A connectivity receiver drives the
 * static networkIsAvailable flag and restarts the loop when the network returns.
 */
package com.caltelin.tabgame.client;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.dorvario.esptotcore.DorvarioCoreApplication;
import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.broadcastreceiver.NetworkStateReceiver;
import com.caltelin.tabgame.model.JsonClientQueueModel;
import com.caltelin.tabgame.preferences.ClientQueuePreference;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.SuccessResponseFactory;
import com.caltelin.tabgame.system.Connectivity;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.StorageUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JsonClientQueue implements Runnable {

    private final static String LOG_TAG = JsonClientQueue.class.getCanonicalName();

    /**
     * Held for each pass of the loop in run; no other shown method locks it.
     */
    private final Object requestQueueMutex = new Object();
    /**
     * Set by start's compareAndSet before the thread starts and reset at the end of run, so at
     * most one loop thread is launched through start.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private static JsonClientQueue instance;

    private static JsonQueueHandler jsonQueueHandler;

    private static NetworkStateReceiver networkStateReceiver;
    /**
     * Starts false, so run does nothing until the receiver's listener first reports an available
     * network.
     */
    private static AtomicBoolean networkIsAvailable = new AtomicBoolean(false);
    /**
     * Set when a request needs a login or the server answers with an auth error; it stops the loop
     * and blocks the automatic restart until the next run clears it at its start.
     */
    private static AtomicBoolean needsAuthToContinue = new AtomicBoolean(false);
    /**
     * Set when the server answers no_access_for_photographers, reported to the handler once the
     * loop ends, and reset at the start of each run.
     */
    private static AtomicBoolean userIsPhotographer = new AtomicBoolean(false);

    /**
     * Parameter carrying the request timestamp; add fills it only when absent.
     */
    private final String KEY_DATE = "date";
    /**
     * Parameter naming the file inside the event's picture directory.
     */
    private final String KEY_FILENAME = "filename";

    /**
     * Multipart part name under which the file is uploaded.
     */
    private final String KEY_UPLOAD_FILE = "file";

    private JsonClientQueue() {

    }

    public static synchronized JsonClientQueue getInstance() {
        // The first call sets up the preference store and the connectivity receiver.
        // JsonQueueHandler is bound to the main Looper, so this first call may run on any thread.
        if (instance == null) {
            DorvarioCoreApplication context = TabtourApp.getAppContext();

            ClientQueuePreference.getInstance().init(context);

            initNetworkStateReceiver(context);

            instance = new JsonClientQueue();
            jsonQueueHandler = new JsonQueueHandler(context);
        }

        return instance;
    }

    /**
     * Falls back to the app context; if none is available no receiver is registered,
     * networkIsAvailable stays false and every run exits at once.
     */
    private static void initNetworkStateReceiver(Context context) {
        if (context == null) {
            context = TabtourApp.getAppContext();
        }
        if (context != null) {
            Log.i(LOG_TAG, "initNetworkStateReceiver");
            networkStateReceiver = new NetworkStateReceiver();
            networkStateReceiver
                    .addListener(new NetworkStateReceiver.NetworkStateReceiverListener() {

                        @Override
                        public void networkUnavailable() {

                            networkIsAvailable.set(false);
                        }

                        @Override
                        public void networkAvailable() {
                            networkIsAvailable.set(true);
                            // A reconnect restarts draining; start ignores the call while a loop
                            // is already running.
                            getInstance().start();
                        }
                    });

            context.registerReceiver(networkStateReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            Log.w(LOG_TAG, "initNetworkStateReceiver FAILED. Offline Uploader doesn't work correctly");
        }
    }

    /**
     * A null map becomes empty, and a missing date is filled from the event's server time. Because
     * the date stays in params, re-adding a stored model keeps its first timestamp. The item is
     * saved before start is called, so the new run finds it.
     */
    public void add(int eventID, ServerUrlMapper.UseCase useCase, Map<String, String> params) {

        if (params == null) {
            params = new HashMap<String, String>();
        }

        if (!params.containsKey(KEY_DATE)) {
            EventPreference currentEventPreference = EventPreference.getInstance();
            Context context = TabtourApp.getAppContext();
            String calculatedTimestamp = currentEventPreference
                    .getCurrentServerTimeAsString(context);
            params.put(KEY_DATE, calculatedTimestamp);
            Log.i(LOG_TAG, "Calculated timestamp: " + calculatedTimestamp);
        }

        JsonClientQueueModel model = new JsonClientQueueModel(eventID, useCase, params);
        ClientQueuePreference.getInstance().save(model, TabtourApp.getAppContext());

        // While run executes isRunning is true, so re-adds from inside the loop do not start a
        // second thread; start's compareAndSet also covers two callers passing this check at once.
        if (!isRunning.get()) {
            start();
        }
    }

    public void add(JsonClientQueueModel model) {
        add(model.getEventID(), model.getUseCase(), model.getParams());
    }

    public void start() {
        // Exactly one caller wins the false-to-true switch; all others return without creating a
        // thread.
        if (isRunning.compareAndSet(false, true)) {
            Thread t = new Thread(this);
            try {
                t.start();
            } catch (IllegalThreadStateException e) {
                Log.e(LOG_TAG, "JSONClientQueue thread is already running", e);
            }
        }
    }

    /**
     * Counts stored entries; the item being sent stays stored until it is cleared, so it is
     * included.
     */
    public int getRequestsCount() {
        return ClientQueuePreference.getInstance().getSize(TabtourApp.getAppContext());
    }

    public boolean needsAuthToContinue() {
        return needsAuthToContinue.get();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void run() {
        // Consecutive-failure counter shared by all items in this run and reset to 0 after a
        // success or a known error code. Example: eleven failing sends in a row (counts 0 to 10)
        // re-queue their items; the twelfth, at count 11, drops its item.
        int failedRequestCount = 0;

        // Set again even though start already set it, so a direct call to run also marks the queue
        // busy.
        isRunning.set(true);
        needsAuthToContinue.set(false);
        userIsPhotographer.set(false);

        // The loop ends on an auth stop, an empty store or a lost network, each checked before
        // every pass.
        while (!needsAuthToContinue.get()
                && !ClientQueuePreference.getInstance().isEmpty(TabtourApp.getAppContext())
                && networkIsAvailable.get()) {

            synchronized (requestQueueMutex) {
                JsonClientQueueModel requestModel = ClientQueuePreference.getInstance()
                        .getFirstItem(TabtourApp.getAppContext());
                // The label lets break request skip the rest of this item while keeping it stored,
                // falling through to the 200 ms sleep; an unlabeled break or continue instead
                // targets the while loop.
                request:
                if (requestModel != null) {
                    try {
                        JSONObject result = null;

                        // Requests that need a login are held back while logged out; the item
                        // stays stored and the loop ends at its next check.
                        if (requestModel.getUseCase().useAuthentication()
                                && !SettingsPreference.isLoggedIn()) {
                            needsAuthToContinue.set(true);
                            Log.i(LOG_TAG, "Message was not sent because app needs a token");
                            break request;
                        }

                        boolean networkIsFast = Connectivity.isConnectedFast(TabtourApp
                                .getAppContext());

                        // Files are only uploaded on a fast connection
                        if (ClientQueuePreference.getInstance().containsOnlyFiles(
                                TabtourApp.getAppContext())
                                && !networkIsFast)
                            break;

                        // When only files remain, the check above has already left the loop. In a
                        // mixed queue a file item on a slow link is cleared and saved again
                        // through add, so other items get their turn; continue skips the sleep.
                        if (requestModel.isFile()) {
                            if (!networkIsFast) {
                                Log.i(LOG_TAG,
                                        "Message is a file but there is no fast Conbnection. So add Request to end of queue");
                                ClientQueuePreference.getInstance().clear(
                                        TabtourApp.getAppContext(), requestModel.getId());
                                add(requestModel);
                                continue;
                            }
                        }

                        /* Determine wether to send a File or a String only */
                        boolean receivedError = false;
                        boolean receivedAuthError = false;
                        // Filled only on the non-file path, so a failing file upload never matches
                        // the special error codes below and always takes the retry path.
                        Map<?, ?> errors = null;

                        // Both clients are used as raw types, which is why run suppresses
                        // unchecked and rawtypes warnings.
                        JsonClient jsonClient = null;
                        FileUploadClient fileJsonClient = null;

                        if (!requestModel.isFile()) {
                            jsonClient = new JsonClient(new SuccessResponseFactory(), false);
                            jsonClient.setEventIDTemporarity(requestModel.getEventID());
                            jsonClient.setParameter(requestModel.getParams());
                            result = jsonClient.send(requestModel.getUseCase());
                            receivedError = jsonClient.receivedError();
                            if (receivedError)
                                errors = jsonClient.getErrors();
                            receivedAuthError = jsonClient.receivedAuthError();
                        } else {
                            fileJsonClient = new FileUploadClient(new SuccessResponseFactory(),
                                    false);

                            // Files live under the external picture directory in a per-event
                            // folder built from Constants.PATH_FORMAT and the event id.
                            String uploadFilePath = StorageUtil.getExternalPictureDirectory(true)
                                    + String.format(Constants.PATH_FORMAT, requestModel.getEventID());
                            File uploadFile = new File(uploadFilePath, requestModel.getParams()
                                    .get(KEY_FILENAME));

                            fileJsonClient.setEventIDTemporarity(requestModel.getEventID());
                            // When the file is missing nothing is sent: both error flags stay
                            // false and result stays null, so the item reaches the success path,
                            // the handler ignores the null result and the entry is cleared.
                            if (uploadFile.exists()) {
                                long fileSizeInKB = uploadFile.length() / 1024;

                                Log.d(LOG_TAG, "--fileSize: " + fileSizeInKB + " KB");

                                fileJsonClient.addFile(KEY_UPLOAD_FILE, uploadFile);
                                fileJsonClient.setParameter(requestModel.getParams());
                                result = fileJsonClient.send(requestModel.getUseCase());
                                receivedError = fileJsonClient.receivedError();
                                receivedAuthError = fileJsonClient.receivedAuthError();
                            } else {
                                Log.i(LOG_TAG, "File for upload doesn't exist.");
                            }
                        }
                        // An auth error keeps the item stored and stops the loop; the restart at
                        // the end of run is skipped too.
                        if (receivedAuthError) {
                            needsAuthToContinue.set(true);
                            Log.i(LOG_TAG, "Pause JSONClientQueue thread because AuthError");
                            break request;
                        }

                        if (receivedError) {
                            // These two server codes mean the request cannot succeed by retrying,
                            // so the item is dropped and counted as handled, without calling the
                            // handler.
                            if (errors != null
                                    && (errors.containsValue("cant_play_again") || errors
                                            .containsValue("combat_spot_already_solved"))) {
                                ClientQueuePreference.getInstance().clear(
                                        TabtourApp.getAppContext(), requestModel.getId());
                                failedRequestCount = 0;
                                break request;
                            } else if (errors != null
                                    && errors
                                            .containsValue("no_access_for_photographers")) {
                                // The item is dropped and the alert is deferred until the loop
                                // ends, so it appears once even when several requests fail this
                                // way.
                                userIsPhotographer.set(true);
                                ClientQueuePreference.getInstance().clear(
                                        TabtourApp.getAppContext(), requestModel.getId());
                                failedRequestCount = 0;
                                break request;
                            } else {
                                // Any other error, including every file-upload error, re-queues
                                // the item through add until the counter passes 10.
                                if (failedRequestCount <= 10) {
                                    /*
                                     * An error occurred, add request to end of
                                     * queue and try again later
                                     */
                                    Log.e(LOG_TAG, "Request failed count = " + failedRequestCount);
                                    Log.e(LOG_TAG,
                                            "Upload failed. An error occured. Add request to end and of queue and try again later.");
                                    ClientQueuePreference.getInstance().clear(
                                            TabtourApp.getAppContext(), requestModel.getId());
                                    add(requestModel);
                                } else {
                                    Log.e(LOG_TAG,
                                            "Upload failed more than 10 times. Remove request from queue.");
                                    ClientQueuePreference.getInstance().clear(
                                            TabtourApp.getAppContext(), requestModel.getId());
                                }
                                failedRequestCount++;
                                break request;
                            }

                        }

                        // Reached on success and also when a file was missing.
                        failedRequestCount = 0;

                        // let the queue handler process the server's response
                        if (jsonQueueHandler != null) {
                            // Called directly rather than posted, so the handler's work runs on
                            // this queue thread.
                            jsonQueueHandler.handleMessage(requestModel, result);

                        }

                        // Cleared only after the handler returns, so an exception before this
                        // point leaves the item stored and it is sent again on a later pass.
                        ClientQueuePreference.getInstance().clear(TabtourApp.getAppContext(),
                                requestModel.getId());
                        Log.i(LOG_TAG, "Upload was successful");
                        Log.d(LOG_TAG, "Erase from Queue: " + requestModel.getId());
                    } catch (Exception e) {
                        // The request stays in the queue and is tried again on
                        // the next pass
                        Log.i(LOG_TAG, "Add message to queue again", e);
                    }
                }
            }

            try {
                // Pauses 200 ms between passes; an interrupt is only logged and the loop goes on.
                Thread.sleep(200);

            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "", e);

            }
        }

        // Cleared before the restart check so start below can win its compareAndSet; an add that
        // saw isRunning still true while the loop was finishing is picked up by this restart.
        isRunning.set(false);

        if (userIsPhotographer.get() && jsonQueueHandler != null)
            jsonQueueHandler.userIsPhotographer();

        Context context = TabtourApp.getAppContext();
        // Restarts under the same conditions the loop tests, except that a queue of only files on
        // a slow link waits for the next networkAvailable callback.
        if (networkIsAvailable.get() && !needsAuthToContinue.get()
                && !ClientQueuePreference.getInstance().isEmpty(context)
                && !(ClientQueuePreference.getInstance().containsOnlyFiles(context)
                        && !Connectivity.isConnectedFast(context)))
            start();

    }

}
