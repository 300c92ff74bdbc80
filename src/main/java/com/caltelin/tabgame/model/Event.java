/*
 * Mutable holder for the four texts of one event row; every field stays null until its setter
 * runs, and nothing here checks or parses it.
 */
package com.caltelin.tabgame.model;

/**
 * One row of the event list: the texts shown for an event (Events, EventsAdapter).
 */
public class Event {
    private String title;
    /**
     * Start and end are stored as given strings, with no date parsing, so any format passes
     * through unchanged to whatever displays them.
     */
    private String start;
    private String end;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
