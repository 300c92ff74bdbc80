package com.caltelin.tabgame.client.monitor;

/**
 * Handler used to notify a task that it has been canceled. In general, the implementer has to check internally if the task
 * has been canceled and has to stop its execution asap.
 *  
 */

public interface CancelHandler {

    /**
     * Cancel the task. Stops its execution as soon as possible.
     */
    public void doCancel();

}
