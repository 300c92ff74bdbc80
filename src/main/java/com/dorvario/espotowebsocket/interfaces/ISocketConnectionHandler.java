/*
 * Callback pair notified when a socket connection opens and closes.
 */
package com.dorvario.espotowebsocket.interfaces;

public interface ISocketConnectionHandler
{
    void onOpen();
    void onClose();
}
