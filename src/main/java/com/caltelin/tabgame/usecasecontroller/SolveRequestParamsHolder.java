/*
 * Builds the request fields for a waypoint solution: waypointID, lsgwortCount and one lsgwort
 * field per solution, with the first solution always under the plain lsgwort key.
 */
package com.caltelin.tabgame.usecasecontroller;

import android.app.Activity;
import android.util.Log;

import com.caltelin.tabgame.viewadapter.ParamsHolder;

import java.util.List;

/**
 *
 * Currently, there is a hack that handles speical POST-String processing: it takes the first solution an puts it into
 * lsgwort.
 *
 *
 */
public class SolveRequestParamsHolder extends ParamsHolder<Activity> {

    private static final String LOG_TAG = SolveRequestParamsHolder.class.getName();

    public SolveRequestParamsHolder(Activity activity, Integer waypointId, List<String> solutions) {
        super(activity);
        // waypointId must be non-null, or toString() throws.
        setParameter("waypointID", waypointId.toString());

        // A null list and an empty list are treated alike: count "0" and an empty lsgwort.
        if (solutions == null || solutions.isEmpty()) {
            // Empty
            Log.i(LOG_TAG, "send empty solution to the server");
            setParameter("lsgwortCount", "0");
            setParameter("lsgwort", "");
        } else {
            if (solutions.size() == 1) {
                Log.i(LOG_TAG, "send 1 solution to the server");
                setParameter("lsgwortCount", "1");
                setParameter("lsgwort", solutions.get(0));
            } else {
                Log.i(LOG_TAG, "send " + solutions.size() + " solutions to the server");
                setParameter("lsgwortCount", Integer.toString(solutions.size()));
                // Numbering starts at 1, so the second answer is lsgwort_2. Example: ["x","y","z"]
                // gives lsgwortCount "3", lsgwort=x, lsgwort_2=y, lsgwort_3=z, and there is no
                // lsgwort_1.
                int i = 1;
                for (String answer : solutions) {
                    if (i == 1) {
                        setParameter("lsgwort", answer);
                    } else {
                        setParameter("lsgwort" + "_" + i, answer);
                    }
                    i++;
                }
            }
        }
    }
}
