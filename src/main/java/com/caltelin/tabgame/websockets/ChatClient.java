/*
 * Websocket client that queues outgoing messages and drains them from its run loop. Messages whose
 * needEventConnection() is true are persisted through WSClientQueuePreference; all others go to an
 * in-memory LinkedList. Each enqueue happens under messageQueueMutex and is followed by
 * reconnectSocket(). run() keeps sending while either queue holds items, taking the in-memory head
 * first and pausing 200 ms between sends. If the socket is not connected, run() calls open() and
 * stops. Incoming JSON is handed to every registered listener in turn.
 */
package com.caltelin.tabgame.websockets;

import android.util.Log;

import com.dorvario.espotowebsocket.AbstractSocketClient;
import com.dorvario.espotowebsocket.interfaces.IOnSocketMessage;
import com.dorvario.espotowebsocket.model.SocketMessage;
import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.preferences.WSClientQueuePreference;

import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public class ChatClient extends AbstractSocketClient {

    private final static String LOG_TAG = ChatClient.class.getSimpleName();

    /**
     * Holds only messages without the event-connection flag; sendMessage and run() touch it under
     * messageQueueMutex, while count() reads it without the lock.
     */
    private Queue<SocketMessage> messageQueue = new LinkedList<>();


    /**
     * C'tor
     *
     */
    ChatClient(String uriString) {
        super(uriString);
        // The application context is what every WSClientQueuePreference call below receives
        // through getContext().
        setContext(TabtourApp.getAppContext());
    }

    /**
     * adds websocket server request message to internal/persisting queue if this message
     * is not already in queue
     */
    @Override
    public void addMessageToQueueIfNotDouble(SocketMessage socketMessage) {
        // Checked under the queue lock that run() holds while it sends and removes a message, so
        // a message whose send is under way does not count as queued.
        synchronized (this.messageQueueMutex) {
            // Duplicates are matched by equal message text, checking the persisted queue first and
            // then the in-memory queue; for example, queuing the same text twice drops the second
            // copy.
            for (SocketMessage socketMessageTmp : WSClientQueuePreference.getInstance().get(getContext())) {
                if (socketMessage.getMessage().equals(socketMessageTmp.getMessage())) {
                    return;
                }
            }
            for (SocketMessage socketMessageTmp : messageQueue) {
                if (socketMessage.getMessage().equals(socketMessageTmp.getMessage())) {
                    return;
                }
            }

            // sendMessage takes the same monitor again, which Java's reentrant locks allow from
            // the holding thread.
            sendMessage(socketMessage);
        }
        return;
    }


    @Override
    public int count() {
        int messageQueueSize = 0;
        // Total is the persisted count plus the in-memory count, for example 2 + 3 = 5; it is read
        // without taking messageQueueMutex.
        int preferenceSize = WSClientQueuePreference.getInstance().getSize(getContext());
        messageQueueSize+= preferenceSize;
        if (messageQueue != null) {
            messageQueueSize += messageQueue.size();
        }
        return messageQueueSize;
    }

    @Override
    protected void sendMessage(SocketMessage socketMessage) {
        synchronized (this.messageQueueMutex) {
            if (socketMessage.needEventConnection()) {
                WSClientQueuePreference.getInstance().save(socketMessage, getContext());
            } else {
                messageQueue.offer(socketMessage);
            }

            reconnectSocket();
        }
    }

    @Override
    protected SocketMessage getAndRemoveMessage(SocketMessage socketMessage) {
        // Removes the head of the queue chosen by the flag, not the given instance. This matches
        // run(), where the message sent is the in-memory head or, when that queue is empty, the
        // first persisted item; sendMessage puts only unflagged messages in memory.
        if (messageCriteria(socketMessage)) {
            return WSClientQueuePreference.getInstance().removeFirstItem(getContext());
        }
        else {
            return messageQueue.poll();
        }

    }

    @Override
    protected void onTextMessageLoopThrough(JSONObject jsonObject) {
        for (IOnSocketMessage onSocketMessage : wsMessageListener) {
            onSocketMessage.onTextMessage(jsonObject);
        }
    }

    @Override
    protected boolean messageCriteria(SocketMessage socketMessage) {
        return socketMessage.needEventConnection();
    }

    @Override
    public void run() {
        setRunning(true);
        // Loops while either queue holds a message; it exits once both are empty or the socket is
        // found disconnected.
        while ( ! messageQueue.isEmpty()
                || ! WSClientQueuePreference.getInstance().isEmpty(getContext()) ) {
            Log.d(LOG_TAG, this.getClass().getSimpleName() + " is running");
            if (isConnected.get()) {

                synchronized (this.messageQueueMutex) {
                    // In-memory messages are sent before any persisted ones.
                    SocketMessage tmp = messageQueue.peek();
                    if (tmp == null) {
                        tmp = WSClientQueuePreference.getInstance().getFirstItem(getContext());
                    }
                    try {
                        if (tmp != null) {
                            if (tmp.getMessage() != null) {
                                // Sending comes before removal, so a send that throws leaves the
                                // message at the head for the next pass.
                                sendTextMessage(tmp.getMessage());
                                this.getAndRemoveMessage(tmp);
                                Log.d(LOG_TAG, "<= wsURI: " + this.getWsUri() + " \tsent: " + tmp.getMessage());
                            } else {
                                // A message with null text is dropped without sending so it cannot
                                // block the queue.
                                this.getAndRemoveMessage(tmp);
                            }
                        }
                    } catch (RuntimeException runtimeException) {
                        Log.e(LOG_TAG, "", runtimeException);
                    }
                }

            } else {
                // When disconnected, open() is called and the loop ends, leaving queued messages
                // in place; setRunning(false) still follows.
                this.open();
                break;
            }

            // pause between sends
            try {
                // An interrupt only gets logged; the loop carries on with the next pass.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "", e);
            }

        }

        setRunning(false);

    }
}
