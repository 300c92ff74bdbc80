package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.TGWaypointList;

/**
 * {@link IUseCaseController}-Implementierung um die drei Abschnitte
 * <code>preExecute, doWork und postExecute</code> die für die Ausführung einer UseCaseController-Implementierung
 * notwendig sind, bereitzustellen.
 *
 */
public abstract class AbstractUseCaseController implements IUseCaseController {
    private static final String LOG_TAG = AbstractUseCaseController.class.getName();
    private Activity activity;

    /**
     * Konstruktor.
     *
     * @param activity Aktuelle Aktivität.
     */
    protected AbstractUseCaseController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Liefert die Aktivität dieses Controllers.
     *
     * @return die Aktivität dieses Controllers.
     */
    protected Activity getActivity() {
        return activity;
    }


    protected View getDecorView() {
        return this.getActivity().getWindow().getDecorView();
    }


    /**
     * Führt den UseCase Controller aus.
     * - {@link #preExecute()} für Initialisierungen
     * - {@link #doWork()} für die eigentliche Aufgabe
     * - {@link #postExecute()} für das Beenden der Ausführung.
     *
     * @throws UseCaseControllerException
     */
    @Override
    public void execute() throws UseCaseControllerException {
        // The three steps run strictly in this order. An exception stops the rest, so postExecute
        // is skipped when preExecute or doWork fails.
        preExecute();
        Log.d(LOG_TAG, this.getClass().getName() + "#preExecute() done");
        doWork();
        Log.d(LOG_TAG, this.getClass().getName() + "#doWork() done");
        postExecute();
        Log.d(LOG_TAG, this.getClass().getName() + "#postExecute() done");
    }

    /**
     * Führt spezifische Initialisierungen vor Ausführung durch.
     * Kann von Implementierung überschrieben werden.
     *
     * @throws UseCaseControllerException
     */
    protected void preExecute() throws UseCaseControllerException {
    }

    protected abstract void doWork() throws UseCaseControllerException;

    /**
     * Führt spezifische Aktionen nach der Ausführung durch.
     * Kann von Implementierung überschrieben werden.
     *
     * @throws UseCaseControllerException
     */
    protected void postExecute() throws UseCaseControllerException {
    }

    /**
     * Get the waypoint object with given id, falling back to the hidden waypoints.
     *
     * @param waypointId id of the waypoint
     * @return the loaded waypoint
     */
    protected WaypointDB getWaypoint(int waypointId) {
        // The visible list is searched first, then the hidden waypoints. The result is null if
        // neither holds the id.
        WaypointDB selectedWaypoint = TGWaypointList.getInstance().getById(waypointId);
        if (selectedWaypoint == null) {
            return TGWaypointList.getInstance().getHiddenWaypointById(waypointId);
        }
        return selectedWaypoint;
    }
}
