/*
 * Grades a waypoint's quest on the device from the answers already held in its game log entry. It
 * decides tries left, check-in and checkout times, and a status of solved (geloest), failed
 * (versemmelt) or still active (aktiv). How an answer is judged depends on the quest type. Times
 * come from the server time kept in EventPreference. The entry comes from GameLogPreference, so
 * tries and answers carry over between calls.
 */
package com.caltelin.tabgame.system;

import android.content.Context;
import android.text.TextUtils;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.model.GameLog;
import com.caltelin.tabgame.model.QuestDB;
import com.caltelin.tabgame.model.QuestType;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.WaypointStatus;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.GameLogPreference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OfflineUtil {

    private static final String LOG_TAG = OfflineUtil.class.getName();

    /**
     * @param waypoint
     * @return GamelogEntry
     */
    public static GameLog solveQuest(Context context, WaypointDB waypoint) {

        if (waypoint == null) {
            return null;
        }

        Date currentTime = EventPreference.getInstance().getCurrentServerTime(context);
        // The time-up check is evaluated up front, but only photo, video and AR quests use it.
        boolean timeIsUp = Util.checkIfTimeIsUp(context, waypoint.getWaypointId());

        GameLogPreference gamelogPreference = GameLogPreference.getInstance();
        GameLog gameLogEntry = gamelogPreference.getGamelogOfWaypointOrCreateANewEntry(waypoint);

        QuestDB quest = waypoint.getQuest();
        // A waypoint without a quest counts as solved at once, with tries left set to 0. Only this
        // branch saves the entry here; the others return it to the caller.
        if(quest == null){
            waypoint.setStatus(WaypointStatus.geloest);

            gameLogEntry.setCheckout(currentTime);
            gameLogEntry.setStatus(WaypointStatus.geloest);
            gameLogEntry.setTriesLeft(0);

            gamelogPreference.saveGamelog(gameLogEntry);
        } else {

            // no tries left in quest
            if (gameLogEntry.getTriesLeft() <= 0) {
                gameLogEntry.setMessage(context.getString(R.string.error_code_cant_play_again));
                return gameLogEntry;
            }

            // put correct solutions into a list
            ArrayList<String> correctQuestSolutions = quest.getSolutionsCorrect();
            List<String> correctAnswers = Util.getListWithTrimmedElements(correctQuestSolutions, true);

            //put given answers into a list
            List<String> playerAnswers = Util.getListWithTrimmedElements(gameLogEntry.getAnswers(), true);

            // calculate remaining tries and register checkout time
            gameLogEntry.setTriesLeft(gameLogEntry.getTriesLeft() - 1);

            if (gameLogEntry.getTriesLeft() == 0) {
                gameLogEntry.setCheckout(currentTime);
            }

            //check for random answer- and question-permutation
            boolean answersAreCorrect = true;
            // Multiple choice allows a single attempt. An answer is correct when both lists have
            // the same size and each player answer appears among the correct ones, so order does
            // not matter: correct [a, b] and player [b, a] pass.
            if (quest.getLsgType() == QuestType.mc) {
                // only one gamelogengtry per player is allowed at mc-questions
                gameLogEntry.setTriesLeft(0);

                //compare size
                answersAreCorrect = (correctAnswers.size() == playerAnswers.size());

                //compare corresponding elements
                if (answersAreCorrect) {
                    for (String playerAnswer : playerAnswers) {
                        boolean answerIsEqual = false;
                        if (correctAnswers.contains(playerAnswer)) {
                            answerIsEqual = true;
                        }
                        answersAreCorrect = answersAreCorrect && answerIsEqual;
                        if (!answersAreCorrect) {
                            break;
                        }
                    }
                }

            } else if (quest.getLsgType() == QuestType.text || quest.getLsgType() == QuestType.qr) {

                // Text and QR answers are joined without a separator and must equal one correct
                // solution as a whole; for example, [Paris] becomes Paris.
                String player = TextUtils.join("", playerAnswers);
                answersAreCorrect = correctAnswers.contains(player);

            } else if (quest.getLsgType() == QuestType.foto) {
                // Photo, video and AR answers count as correct unless time is up, which ends the
                // quest as failed.
                if (timeIsUp) {
                    // last try
                    gameLogEntry.setTriesLeft(0);
                    answersAreCorrect = false;
                }
            } else if (quest.getLsgType() == QuestType.video) {
                if (timeIsUp) {
                    // last try
                    gameLogEntry.setTriesLeft(0);
                    answersAreCorrect = false;
                }
            } else if (quest.getLsgType() == QuestType.ar) {
                if (timeIsUp) {
                    // last try
                    gameLogEntry.setTriesLeft(0);
                    answersAreCorrect = false;
                }
            } else if (quest.getLsgType() == QuestType.open || quest.getLsgType() == QuestType.open_mc
                    || quest.getLsgType() == QuestType.voting) {
                // not assessable questions
            } else {
                // Open, open_mc and voting answers keep answersAreCorrect true and so count as
                // solved; any type not listed is judged wrong.
                answersAreCorrect = false;
            }

            //set correct waypoint status
            if (answersAreCorrect) {
                gameLogEntry.setCheckout(currentTime);
                gameLogEntry.setStatus(WaypointStatus.geloest);
            } else {
                gameLogEntry.setCheckout(currentTime);

                // A wrong answer fails the waypoint only once tries reach 0; otherwise the
                // waypoint stays active for another attempt.
                if (gameLogEntry.getTriesLeft() == 0) {
                    gameLogEntry.setStatus(WaypointStatus.versemmelt);
                } else {
                    gameLogEntry.setStatus(WaypointStatus.aktiv);
                }
            }
        }

        // An entry that was never checked in takes its checkout time as check-in, so both times
        // are set after the call.
        if(gameLogEntry.getCheckin() == null) {
            gameLogEntry.setCheckin(gameLogEntry.getCheckout());
        }

        return gameLogEntry;
    }

}
