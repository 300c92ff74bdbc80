package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.AbstractServiceActivity;
import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.client.IJsonClient;
import com.caltelin.tabgame.client.JsonClient;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.QuestDB;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.LoadingBehavior;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.system.WebViewUtil;
import com.caltelin.tabgame.viewadapter.IParamsHolder;

/**
 * Basisklasse für UseCase-Controller, die eine Anfrage an den Server senden
 * und deren Antwort auswerten.
 * Somit ist der Workflow bei allen UseCases gleich.
 * <p/>
 */
public abstract class AbstractServerRequestUseCaseController<Re extends Response, RF extends ResponseFactory<Re>> extends AbstractUseCaseController {
    private static final String LOG_TAG = AbstractServerRequestUseCaseController.class.getName();
    /**
     * {@link AbstractResponseHandler}-Implementierung für gleichwertige Antworten der Nachricht an den Server.
     */
    private AbstractResponseHandler<Re> responseHandler;
    /**
     * {@link AbstractResponseHandler}-Implementierung für Fehlerantworten der Nachricht an den Server.
     */
    private AbstractResponseHandler<Re> errorHandler;

    /**
     * Der Client als Schnittstelle zur Kommunikation mit dem Server.
     */
    private IJsonClient<Re, RF> client;
    /**
     * Wenn onSuccess des {@link #responseHandler} ausgeführt wurde, ist diese Variable <code>true</code>.
     */
    private boolean successResponse;

    /**
     * Konstruktor.
     *
     * @param activity Aktuelle Aktivität.
     */
    protected AbstractServerRequestUseCaseController(Activity activity) {
        super(activity);
    }

    /**
     * Liefert die Instanz des {@link AbstractResponseHandler}s für Erfolg.
     * Nur dann verfügbar, wenn vorher {@link #preExecute()} aufgerufen wurde.
     *
     * @return {@link AbstractResponseHandler} Instanz.
     */
    protected AbstractResponseHandler<Re> getResponseHandler() {
        return this.responseHandler;
    }

    /**
     * Setzt den {@link AbstractResponseHandler}.
     *
     * @param responseHandler {@link AbstractResponseHandler} Instanz.
     */
    protected void setResponseHandler(AbstractResponseHandler<Re> responseHandler) {
        this.responseHandler = responseHandler;
    }

    AbstractResponseHandler<Re> getErrorHandler() {
        return errorHandler;
    }

    /**
     * Setzt den {@link AbstractResponseHandler} für den Fehler.
     *
     * @param errorHandler {@link AbstractResponseHandler} Instanz.
     */
    protected void setErrorHandler(AbstractResponseHandler<Re> errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    protected void preExecute() throws UseCaseControllerException {
        super.preExecute();
        // The client and both handlers are created here, so doWork and onErrorResponse need
        // preExecute to have run first. execute keeps that order.
        this.client = createJconClient(getResponseFactory());

        // This replaces any handler set earlier through setResponseHandler. A subclass that wants
        // its own handler must set it after calling super.preExecute().
        this.responseHandler = new AbstractResponseHandler<Re>(getActivity()){

            @Override
            public void onSuccess(Re response) throws ResponseHandlerException {
                try {
                    // The flag is set before displayResponseContent runs. isSuccessResponse is
                    // therefore already true inside it, and stays true if it throws.
                    AbstractServerRequestUseCaseController.this.successResponse = true;
                    AbstractServerRequestUseCaseController.this.displayResponseContent(response);
                }
                catch(UseCaseControllerException exc) {
                    // onSuccess may only throw ResponseHandlerException, so the controller
                    // exception is wrapped.
                    throw new ResponseHandlerException("Unable to handle success response", exc);
                }
            }

            @Override
            public void onError(ErrorResponse errorResponse) throws ResponseHandlerException {
                AbstractServerRequestUseCaseController.this.successResponse = false;
                try {
                    // This overrides onError without calling super. Error processing runs only
                    // through onErrorResponse, which by default passes it on to errorHandler.
                    AbstractServerRequestUseCaseController.this.onErrorResponse(errorResponse);
                }
                catch(UseCaseControllerException exc) {
                    throw new ResponseHandlerException("Unable to handle error response", exc);
                }
            }

            @Override
            public void onException(DorvarioException exc, ServerUrlMapper.UseCase useCase) {
                AbstractServerRequestUseCaseController.this.successResponse = false;
                // The handler's default offline and exception processing runs before the subclass
                // hook.
                super.onException(exc, useCase);
                AbstractServerRequestUseCaseController.this.onExceptionResponse(exc, useCase);
            }

            @Override
            public void onOffline(OfflineClientException exc, ServerUrlMapper.UseCase useCase) {
                AbstractServerRequestUseCaseController.this.successResponse = false;
                super.onOffline(exc, useCase);
                AbstractServerRequestUseCaseController.this.onOfflineResponse(exc, useCase);
            }
        };
        // This is a second handler used only for error responses that are passed on from
        // onErrorResponse. A new instance is built on each preExecute, so listeners added to an
        // earlier one are lost.
        this.errorHandler = new AbstractResponseHandler<Re>(getActivity()) {
            @Override
            public void onSuccess(Re response) {
                //nothing to do
            }

            @Override
            public void onAfterError(ErrorResponse errorResponse) {
                //ein inaktives Event wird lokal als inaktiv markiert
                if (errorResponse.getErrors().containsValue("event_is_inactive")) {
                    EventPreference eventPreference = EventPreference.getInstance();
                    eventPreference.getEventResponse().setActive(false);
                }
                // The event is marked inactive before the base handling runs.
                super.onAfterError(errorResponse);
            }
        };
    }

    /**
     * This is false until onSuccess has run, and it goes back to false on an error, an exception
     * or going offline. It only has meaning once a handler callback has fired.
     */
    protected boolean isSuccessResponse() {
        return this.successResponse;
    }

    /**
     * Erzeugt einen Client für die Kommunikation mit dem Server.
     *
     * @param responseFactory {@link ResponseFactory} welche für die Verarbeitung der Antwort
     *                        verwendet werden soll.
     * @return {@link IJsonClient} Instanz im Context der App.
     */
    protected IJsonClient<Re, RF> createJconClient(RF responseFactory) {
        // The progress bar setting is read once, when the client is built in preExecute.
        return new JsonClient<Re, RF>(responseFactory, showProgressbarWhileLoading());
    }

    protected boolean showProgressbarWhileLoading() {
        return true;
    }

    /**
     * Führt mithilfe des Clients die Anfrage zum Server aus.
     * Das Ergebnis wird mithilfe des Handlers {@link #responseHandler} ausgewertet.
     *
     * @throws UseCaseControllerException
     */
    @Override
    protected void doWork() throws UseCaseControllerException {
        // Parameters from an earlier run are cleared, so each request carries only what getParams
        // returns now.
        this.client.clearAndSetParameters(this.getParams());
        // The outcome comes back through responseHandler, not as a return value. doWork itself
        // reports no request failure.
        this.client.sendAsync(this.getUseCase(), this.responseHandler);
    }

    /**
     * Muss einen Anwendungsfall definieren, über den die Anfrage an den Server gesendet wird.
     *
     * @return Der {@link com.caltelin.tabgame.system.ServerUrlMapper.UseCase} für die Anfrage.
     */
    protected abstract ServerUrlMapper.UseCase getUseCase();

    /**
     * Muss die Parameter für die Anfrage an den Server bereitstellen.
     *
     * @return {@link com.caltelin.tabgame.viewadapter.IParamsHolder} mit den Parametern für die Anfrage.
     */
    protected abstract IParamsHolder<Activity> getParams();

    /**
     * Muss eine konkrete Instanz der {@link com.caltelin.tabgame.response.ResponseFactory}, welche für die Deserialisierung der Antwort
     * aus der Anfrage an den Server verwendet werden soll.
     *
     * @return Konkrete Instanz {@link ResponseFactory}.
     */
    protected abstract RF getResponseFactory();

    /**
     * Wird nur dann aufgerufen, wenn die Kommunikation mit dem Server erfolgreich verlief.
     *
     * @throws UseCaseControllerException if error occurs while trying to handle the response
     */
    protected abstract void displayResponseContent(Re response) throws UseCaseControllerException;

    /**
     * kann überschrieben werden.
     *
     */
    protected void onExceptionResponse(DorvarioException exc, ServerUrlMapper.UseCase useCase) {
        //do nothing in default
    }

    /**
     * kann überschrieben werden.
     *
     */
    protected void onOfflineResponse(OfflineClientException exc, ServerUrlMapper.UseCase useCase) {
        //do nothing in default
    }

    /**
     * Muss im Falle eines Fehlers die notwendigen Aktionen durchführen.
     *
     * @param errorResponse Die Eigenschaften des Fehlers.
     */
    protected void onErrorResponse(ErrorResponse errorResponse) throws UseCaseControllerException {
        try {
            // errorHandler is null until preExecute has run.
            errorHandler.onError(errorResponse);
        } catch (ResponseHandlerException e) {
            throw new UseCaseControllerException("Unable to handle the error response", e);
        }
    }

    void showCorrectAnswerDialog(int titleResourceId){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(this.getActivity().getString(titleResourceId));
        builder.setPositiveButton(
                this.getActivity().getString(com.caltelin.tabgame.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        Util.showDialogSafe(builder.create());
    }

    boolean hasRightAfterAnswer(WaypointDB waypoint){
        QuestDB quest = waypoint.getQuest();
        if(quest == null){
            return false;
        }
        return hasAfterAnswer(quest.getAfterAnswerRight());
    }

    boolean hasWrongAfterAnswer(WaypointDB waypoint){
        QuestDB quest = waypoint.getQuest();
        if(quest == null){
            return false;
        }
        return hasAfterAnswer(quest.getAfterAnswerWrong());
    }

    private boolean hasAfterAnswer(String afterAnswer){
        // Text counts only if something other than whitespace is left after stripping HTML. For
        // example, "<p> </p>" gives false. An embedded YouTube iframe counts even when no text is
        // left.
        return afterAnswer != null && (!Util.removeHtmlTags(afterAnswer).trim().isEmpty() || WebViewUtil.hasYoutubeIframe(afterAnswer));
    }

    /**
     * Initialisiert die Quest-Ansicht neu, falls sie die aktuelle Aktivität ist.
     *
     * @param waypointId ohne Wert wird nichts getan
     */
    void updateView(Integer waypointId) {
        // The id is used only as this guard. With null, nothing is reinitialized.
        if (waypointId == null) {
            return;
        }
        // This checks the current foreground activity, which may differ from the controller's own
        // activity.
        if(ActivityUtil.getCurrentActivity() instanceof Quest) {
            ((Quest) ActivityUtil.getCurrentActivity()).initView(false, false);
        }
    }

    protected void showAfterAnswerText(String title, String text) {
        WebViewUtil.showAfterAnswerText(title, text);
    }

    /**
     * Look up if the List should be updated.
     */
    void refreshWaypointList() {
        EventPreference eventPreference = EventPreference.getInstance();

        EventResponse eventResponse = eventPreference.getEventResponse();
        // The list is reloaded from the server only when the event forces a sync. With no stored
        // event nothing happens.
        if (eventResponse != null && eventResponse.forceToSyncWithServer()) {
            TGWaypointList.retrieveWaypointList(LoadingBehavior.LoadNewList, this.getActivity());
        }
    }

    /**
     * Finishes current activity.
     */
    void finishCurrentActivity() {
        Activity currentActivity = ActivityUtil.getCurrentActivity();
        // Only a Quest activity that is currently visible is finished. Anything else is left open.
        if (!(currentActivity instanceof Quest) || !ActivityUtil.isActivityVisible(currentActivity)) {
            return;
        }
        currentActivity.finish();
    }

    protected Location getCurrentLocation() {
        // Other activity types give null, so callers must handle a missing location.
        if (getActivity() instanceof AbstractServiceActivity) {
            return ((AbstractServiceActivity) getActivity()).getCurrentLocation();
        }
        return null;
    }
}
