package com.caltelin.tabgame.model;

/**
 * One statistics row compared in a bar chart: the viewed (other) team's value, the own team's
 * value and the average over all teams (total).
 */
public class BarValues {
    private final String name;
    private final int imageResource;
    private final double otherTeam;
    private final double myTeam;
    private final double total;

    public BarValues(String name, int imageResource, double otherTeam, double myTeam, double total) {
        this.name = name;
        this.imageResource = imageResource;
        this.otherTeam = otherTeam;
        this.myTeam = myTeam;
        this.total = total;
    }

    public String getName() {
        return name;
    }

    public int getImageResource() {
        return imageResource;
    }

    public double getOtherTeam() {
        return otherTeam;
    }

    public double getMyTeam() {
        return myTeam;
    }

    public double getTotal() {
        return total;
    }
}
