/*
 * Carries a team name and a yes, no or later answer code.
 */
package com.caltelin.tabgame.model;

public class TeamNameInformation {
    public String teamname;
    public static int ANSWER_YES = 1;
    public static int ANSWER_NO = -1;
    public static int ANSWER_LATER = 0;
    /**
     * Starts at -1, the same value as ANSWER_NO.
     */
    public int want_to_change = -1;
}
