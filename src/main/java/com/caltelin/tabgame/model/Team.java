/*
 * Holds a team's number, name, rank and score text, and sorts teams by rank through compareTo.
 */
package com.caltelin.tabgame.model;

import android.support.annotation.NonNull;

public class Team implements Comparable<Team> {
    private static final String LOG_TAG = Team.class.getName();
    
    private Integer id;
    private Integer nr;
    private String name;
    private Integer platz;
    private String punkte;
    private boolean isDummy;
    
    /**
     * Score starts as an empty string and the team as a non-dummy entry; id, number, name and rank
     * stay null until set.
     */
    public Team()
    {
        this.punkte = "";
        this.isDummy = false;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isDummy() {
        return isDummy;
    }

    public void setDummy(boolean dummy) {
        isDummy = dummy;
    }

    public Integer getPlatz() {
        return platz;
    }

    public void setPlatz(int platz) {
        this.platz = platz;
    }

    public String getPunkte() {
        return punkte;
    }

    public void setPunkte(String punkte) {
        this.punkte = punkte;
    }

    public Integer getNr() {
        return nr;
    }

    public void setNr(int nr) {
        this.nr = nr;
    }

    public String getName()
    {
        return this.name;
    }
    
    public void setName(String value)
    {
        this.name = value;
    }

    /**
     * Orders by rank ascending, so rank 2 comes before rank 5. If either rank is null the two
     * compare as equal, so unranked teams get no defined place.
     */
    @Override
    public int compareTo(@NonNull Team team) {
        if (platz == null || team.platz == null)
            return 0;
        else if (platz < team.platz)
            return -1;
        else if (platz > team.platz)
            return 1;
        else
            return 0;
    }
}
