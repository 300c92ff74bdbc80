/*
 * Mutable bean filled through setters with one team's statistics values. Every numeric field
 * starts at 0 and the name at null until its setter runs, and no method derives one value from
 * another.
 */
package com.caltelin.tabgame.model;

/**
 * One team's results in the event statistics (StatisticsResponse): rank, points, correct, wrong
 * and unfinished ("open") tasks, steps and distance.
 */
public class StatisticsTeam {
    private int id;
    private String name;
    private int rank;
    private int points;
    /**
     * The correct, wrong and unfinished counts are set independently of each other; nothing here
     * checks that they add up to any total.
     */
    private int correct;
    private int wrong;
    private int unfinished;
    private int steps;
    /**
     * Distance is the only fractional value, while all the other results are whole-number ints.
     */
    private double distance;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public int getWrong() {
        return wrong;
    }

    public void setWrong(int wrong) {
        this.wrong = wrong;
    }

    public int getUnfinished() {
        return unfinished;
    }

    public void setUnfinished(int unfinished) {
        this.unfinished = unfinished;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
