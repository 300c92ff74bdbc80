/*
 * Callback receiving an incoming text message parsed into a JSON object.
 */
package com.dorvario.espotowebsocket.interfaces;

import org.json.JSONObject;

public interface IOnSocketMessage
{
    void onTextMessage(JSONObject _response);
}
