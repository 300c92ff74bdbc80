/*
 * Lets message listeners subscribe to and unsubscribe from incoming socket messages.
 */
package com.dorvario.espotowebsocket.interfaces;

public interface ISocketObserver
{
    void registerSocketMessageListener(IOnSocketMessage _onSocketMessage);
    void unregisterSocketMessageListener(IOnSocketMessage _onSocketMessage);
}
