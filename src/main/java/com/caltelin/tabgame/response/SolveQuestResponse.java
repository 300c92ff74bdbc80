/*
 * Holds the server's verdict on an answer to a quest. The constructor lets SuccessResponse check
 * the envelope, then reads the status, correctness, accepted answers, an id, a message and the try
 * count from the data element. The getters return these values unchanged, except the message,
 * which is resolved against an Activity.
 */
package com.caltelin.tabgame.response;

import android.app.Activity;
import android.util.Log;

import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.model.WaypointStatus;

import org.json.JSONObject;

public class SolveQuestResponse extends SuccessResponse {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = SolveQuestResponse.class.getName();

    private WaypointStatus status;  //The current Status of the Waypoint
    private Boolean correct;        //true=correct answer, false=not correct answer
    private String correctAnswer;
    private Integer updateId;
    private String serverMessage;
    private Integer tries;          //current number of tries to solve it

    public Boolean isCorrect() {
        return correct;
    }

    public WaypointStatus getStatus() {
        return status;
    }

    public String getCorrectAnswer() {
        return correctAnswer;
    }

    public Integer getUpdateId() {
        return updateId;
    }

    public Integer getTries() {
        return tries;
    }

    public String getServerMessage(Activity activity) {
        return resolveMessageToString(activity, serverMessage);
    }


    public SolveQuestResponse(JSONObject jsonResponse) throws ResponseException {
        super(jsonResponse);

        JSONObject innerData = getDataElement();
        try {
            // If the numeric status cannot be mapped and the lookup throws
            // UnsupportedOperationException, the error is logged and the waypoint falls back to
            // aktiv; other exceptions are not caught here.
            status = WaypointStatus.valueOf(getInt(innerData, "status"));
        } catch (UnsupportedOperationException e) {
            Log.e(LOG_TAG, "", e);
            status = WaypointStatus.aktiv;
        }

        correct = getBoolean(innerData, "correct");
        correctAnswer = getString(innerData, "answers_str");
        // updateId is read from the wp_id key.
        updateId = getInt(innerData, "wp_id");
        serverMessage = getString(innerData, "message");
        tries = getInt(innerData, "tries");

    }


}
