/*
 * Wraps an outgoing socket payload string with two flags, whether it needs an event connection and
 * whether it has priority, plus an integer queue id that is set separately after construction.
 * Ordering compares only that queue id, so a priority queue built from these messages dequeues
 * lower ids first. The id inside the JSON payload is a different value, read on demand by parsing
 * the payload.
 */
package com.dorvario.espotowebsocket.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a socket queue message
 * <p/>
 * The {@link #compareTo(SocketMessage)} is implemented for ordering a priority queue by the queue id of the message
 */
public class SocketMessage implements Comparable<SocketMessage>
{
    private final static String LOG_TAG = SocketMessage.class.getName();

    private static final String KEY_ID = "id";

    private String message;
    private boolean needEventConnection;
    private boolean hasPriority;
    private int queueId;

    /**
     * Defaults to needing an event connection and having no priority; queueId stays 0 until
     * setQueueId is called.
     */
    public SocketMessage(String _message)
    {
        this.message = _message;
        needEventConnection = true;
        this.hasPriority = false;
    }

    public SocketMessage(String _message, boolean _needEventConnection)
    {
        this.message = _message;
        needEventConnection = _needEventConnection;
        this.hasPriority = false;
    }

    public SocketMessage(String _message, boolean _needEventConnection, boolean _hasPriority)
    {
        this.message = _message;
        needEventConnection = _needEventConnection;
        this.hasPriority = _hasPriority;
    }

    @Override
    public String toString()
    {
        return message;
    }

    @Override
    public int compareTo(final SocketMessage secretQueueMessage)
    {
        // Negative when this queue id is smaller, e.g. 3 against 7 gives -4, so this message sorts
        // first; equal ids give 0.
        return this.getQueueId() - secretQueueMessage.getQueueId();
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String _message)
    {
        this.message = _message;
    }

    public boolean needEventConnection()
    {
        return needEventConnection;
    }

    public boolean hasPriority()
    {
        return hasPriority;
    }

    public String getId()
    {
        // Returned unchanged when the payload is not valid JSON or lacks the id key; the parse
        // error is only logged.
        String id = "";
        try
        {
            // The whole payload is parsed again on every call; nothing is cached.
            JSONObject jsonObject = new JSONObject(getMessage());
            id = jsonObject.getString(KEY_ID);
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "", e);
        }
        return id;
    }

    public int getQueueId()
    {
        return queueId;
    }

    public void setQueueId(int _id)
    {
        this.queueId = _id;
    }
}
