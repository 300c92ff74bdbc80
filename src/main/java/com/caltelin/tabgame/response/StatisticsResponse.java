/*
 * Turns a statistics reply into event totals, a solution summary and a per-team map keyed by team
 * id. The constructor reads the totals first, then the solutions_gesamt and team_list children,
 * and seeds the team map with a zero entry for the own team before adding each listed team. Nested
 * try blocks log a warning and keep whatever was read so far instead of failing the response, so
 * callers must expect zero fields or empty maps.
 */
package com.caltelin.tabgame.response;

import android.util.Log;

import com.dorvario.espotowebsocket.model.WebSocketTeam;
import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.model.StatisticsTeam;
import com.caltelin.tabgame.websockets.WebSocketMaster;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class StatisticsResponse extends SuccessResponse {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = StatisticsResponse.class.getName();
    //statistik
    int own_team_id;
    int max_tasks;
    int max_event_points;
    int teams_gesamt;
    int teams_gesamt_in_stats;
    int punkte_gesamt;
    //raw json parts
    JSONObject solutions_gesamt;
    JSONObject team_list;

    //final list
    HashMap<String, StatisticsTeam> teamStats = new HashMap<String, StatisticsTeam>();
    /**
     * Holds the keys correct, wrong, unfinished and distance; it stays empty if solutions_gesamt
     * is missing or parsing fails before it is reached.
     */
    HashMap<String, Integer> solutions = new HashMap<String, Integer>();

    public int getOwn_team_id() {
        return own_team_id;
    }

    public int getMaxTasks() {
        return max_tasks;
    }

    public int getMaxEventPoints() {
        return max_event_points;
    }

    public int getTotalTeams() {
        return teams_gesamt;
    }

    public int getTotalTeamsInStats() {
        return teams_gesamt_in_stats;
    }

    public int getTotalPoints() {
        return punkte_gesamt;
    }

    public HashMap<String, StatisticsTeam> getTeamStats() {
        return teamStats;
    }

    public HashMap<String, Integer> getSolutions() {
        return solutions;
    }



    public StatisticsResponse(JSONObject jsonResponse) throws ResponseException {
        super(jsonResponse);

        JSONObject innerData = getDataElement(); //here is the statistics information
        if (innerData != null) {
            try {
                // own_team_id arrives as a string; a non-numeric value throws here, and the outer
                // catch leaves every later field at zero or null.
                own_team_id = Integer.parseInt(getString(innerData, "own_team_id"));

                max_tasks = getInt(innerData, "max_tasks");
                max_event_points = getInt(innerData, "max_event_points");
                teams_gesamt = getInt(innerData, "teams_gesamt");
                teams_gesamt_in_stats = getInt(innerData, "teams_gesamt_in_stats");
                punkte_gesamt = getInt(innerData, "punkte_gesamt");

                solutions_gesamt = getChild(innerData,"solutions_gesamt");
                team_list = getChild(innerData,"team_list");

                if (solutions_gesamt != null) {

                    solutions.put("correct", getInt(solutions_gesamt,"correct"));
                    solutions.put("wrong", getInt(solutions_gesamt,"wrong"));
                    // The server's open count is stored under unfinished, and distance is always
                    // set to 0.
                    solutions.put("unfinished", getInt(solutions_gesamt,"open"));
                    solutions.put("distance",0);

                }

                if (team_list != null) {


                    try {
                        Iterator<String> it  = team_list.keys();



                        //dummy for own team
                        StatisticsTeam teamDummy = setZeroTeam(own_team_id, "");

                            // The placeholder makes the own team appear even if team_list omits
                            // it; a listed team whose id gives the same key overwrites it in the
                            // loop.
                            teamStats.put(""+ own_team_id, teamDummy);

                        final WebSocketMaster masterWS = WebSocketMaster.getInstance();
                        final WebSocketTeam myTeamws = masterWS.getMyTeam();
                        // This runs before the loop, so it only names the placeholder; a listed
                        // own team later replaces it with the server's name.
                        if (myTeamws != null && myTeamws.getName() != null){
                            teamStats.get("" + own_team_id).setName(myTeamws.getName());
                        }

                        while (it.hasNext()) {

                            String nextone = it.next();
                            JSONObject currentTeam = getChild(team_list, nextone);

                            //set players

                            try {
                                StatisticsTeam team = new StatisticsTeam();

                                team.setName(getString(currentTeam, "name"));
                                // team_id and total_points are sent as strings and parsed; a bad
                                // value jumps to the catch below, which records the team with zero
                                // stats.
                                team.setId(Integer.parseInt(getString(currentTeam, "team_id")));
                                team.setRank(getInt(currentTeam, "rank"));
                                team.setPoints(Integer.parseInt(getString(currentTeam, "total_points")));

                                team.setCorrect(getInt(currentTeam, "correct"));
                                team.setWrong(getInt(currentTeam, "wrong"));
                                team.setUnfinished(getInt(currentTeam, "open"));

                                team.setSteps(0);


                                team.setDistance(getDouble(currentTeam,"dist"));

                                teamStats.put(""+team.getId(), team);

                            } catch (Exception e) {
                                // Keeps a failed team listed with zero stats. If team_id itself
                                // cannot be parsed, only this team is skipped and the loop
                                // continues with the remaining teams.
                                try {
                                    // Example: a team with team_id "7", name "X" and total_points
                                    // "abc" fails at the points parse and is stored here under key
                                    // "7" with rank, points and counts all zero.
                                    final StatisticsTeam zeroTeam = setZeroTeam(Integer.parseInt(getString(currentTeam, "team_id")) , getString(currentTeam, "name"));
                                    teamStats.put(getString(currentTeam, "team_id"), zeroTeam);
                                } catch (Exception ex) {
                                    // the warning below is logged for this team as well
                                }
                                Log.w(LOG_TAG, "Fehlerhafte Spielerdaten übertragen.");
                            }
                        }

                    } catch (Exception e) {
                        // Reached when something outside the per-team try throws, such as reading
                        // the keys or the WebSocketMaster lookup; teams added so far stay in the
                        // map.
                        Log.w(LOG_TAG,"Keine Spielerdaten übertragen.");
                    }
                }

            } catch (Exception e) {
                Log.w(LOG_TAG,"Keins Statistic übertragen.");
            }
        }
    }

    /**
     * set zero team
     * @param teamId
     * @param teamName
     * @return return an instance with zero values
     */
    private StatisticsTeam setZeroTeam(int teamId, String teamName){
        // Sets the same fields as the parsing loop, so zero teams and parsed teams carry the same
        // set of values.
        StatisticsTeam team = new StatisticsTeam();


        team.setName(teamName);
        team.setId(teamId);
        team.setRank(0);
        team.setPoints(0);
        team.setCorrect(0);
        team.setWrong(0);
        team.setUnfinished(0);
        team.setSteps(0);
        team.setDistance(0.0);

        return team;
    }


}
