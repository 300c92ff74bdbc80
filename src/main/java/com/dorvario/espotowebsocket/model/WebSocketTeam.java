/*
 * Holds one team's id, name, icon, visibility and online state, optionally with an attached JSON
 * object. Only id, name and icon have setters, so visibility, online state and the JSON object are
 * fixed once constructed.
 */
package com.dorvario.espotowebsocket.model;

import org.json.JSONObject;

public class WebSocketTeam
{
    private static final String LOG_TAG = WebSocketTeam.class.getName();
    private int id;
    private String name = "";
    private String icon = "";
    private boolean visible = true;
    private boolean online = false;
    private JSONObject jsonObject;

    /**
     * Leaves jsonObject null, so getJsonObject returns null for teams made with this constructor.
     */
    public WebSocketTeam(int _id, String _name, String _icon, boolean _visible, boolean _online)
    {
        this.id = _id;
        this.name = _name;
        this.icon = _icon;
        this.visible = _visible;
        this.online = _online;
    }

    public WebSocketTeam(int _id, String _name, String _icon, boolean _visible, boolean _online, JSONObject _jsonObject)
    {
        this.id = _id;
        this.name = _name;
        this.icon = _icon;
        this.visible = _visible;
        this.online = _online;
        this.jsonObject = _jsonObject;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int _id)
    {
        this.id = _id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String _name)
    {
        this.name = _name;
    }

    public String getIcon()
    {
        // Maps a null icon to an empty string so callers and toString can call isEmpty without a
        // null check.
        if(icon == null)
            return "";
        return icon;
    }

    public void setIcon(String _icon)
    {
        this.icon = _icon;
    }

    public boolean getVisible()
    {
        return visible;
    }

    public boolean isOnline()
    {
        return this.online;
    }

    public JSONObject getJsonObject()
    {
        return jsonObject;
    }

    @Override
    public String toString()
    {
        // Prints only whether an icon exists, not its value; a null or empty icon gives
        // hasIcon{false}.
        return "id{" + id + "}, " +
                "name{" + name + "}, " +
                "visible{" + visible + "}, " +
                "online{" + online + "}, " +
                "hasIcon{" + !getIcon().isEmpty() +"}";
    }
}
