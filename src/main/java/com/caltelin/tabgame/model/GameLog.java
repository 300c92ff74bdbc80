/*
 * Persistent record of one waypoint's progress in an event: status, tries left, points, given
 * answers, check-in and check-out times, a message and whether the QR check-in is done.
 * GameLogCursor writes it using the property table in GameLog_, passing status and answers through
 * their converters. A new object starts with 3 tries, 0 points and an empty answer list.
 */
package com.caltelin.tabgame.model;

import com.caltelin.tabgame.database.StringListConverter;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.ArrayList;
import java.util.Date;

@Entity
public class GameLog {

    private static final String LOG_TAG = "com.caltelin.tabgame.model.GameLog";

    /**
     * Stays 0 until GameLogCursor.put stores the object and writes the assigned id back;
     * setId(null) throws when the value is unboxed.
     */
    @Id
    private long id;

    private Integer waypointId;

    @Convert(converter = WaypointStatus.WayPointStatusConverter.class, dbType = Integer.class)
    private WaypointStatus status;

    private int triesLeft = 3;

    private Integer points = 0;

    @Convert(converter = StringListConverter.class, dbType = String.class)
    private ArrayList<String> answers = new ArrayList<>();

    private Integer event;

    /**
     * Left null until set; the cursor writes a date column only when the date is non-null.
     */
    private Date checkin = null;
    private Date checkout = null;

    private String message = null;

    private boolean qrCheckInDone = false;

    public GameLog() {
    }

    /**
     * triesLeft is unboxed on assignment, so passing null throws NullPointerException; a null
     * answers list becomes an empty one.
     */
    public GameLog(Integer waypointId, WaypointStatus status, Integer triesLeft, Integer points, ArrayList<String> answers, Integer event) {
        this.waypointId = waypointId;
        this.status = status;
        this.triesLeft = triesLeft;
        this.points = points;
        this.setAnswers(answers);
        this.event = event;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getWaypointId() {
        return waypointId;
    }

    public void setWaypointId(Integer waypointId) {
        this.waypointId = waypointId;
    }

    public WaypointStatus getStatus() {
        return status;
    }

    public void setStatus(WaypointStatus status) {
        this.status = status;
    }

    public int getTriesLeft() {
        return triesLeft;
    }

    public void setTriesLeft(int triesLeft) {
        this.triesLeft = triesLeft;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    /**
     * Never returns null and hands out the live list, so a caller that adds an answer changes this
     * log directly.
     */
    public ArrayList<String> getAnswers() {
        // in case of we got a null pointer for answers
        if (this.answers == null) {
            this.answers = new ArrayList<>();
        }
        return this.answers;
    }

    public void setAnswers(ArrayList<String> answers) {
        if (answers == null) {
            this.answers = new ArrayList<>();
        } else {
            // Keeps the caller's list itself, not a copy.
            this.answers = answers;
        }
    }

    public Integer getEvent() {
        return event;
    }

    public void setEvent(Integer event) {
        this.event = event;
    }

    public Date getCheckin() {
        return checkin;
    }

    public void setCheckin(Date checkin) {
        this.checkin = checkin;
    }

    public Date getCheckout() {
        return checkout;
    }

    public void setCheckout(Date checkout) {
        this.checkout = checkout;
    }

    public boolean isQrCheckInDone() {
        return qrCheckInDone;
    }

    public void setQrCheckInDone(boolean qrCheckInDone) {
        this.qrCheckInDone = qrCheckInDone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
