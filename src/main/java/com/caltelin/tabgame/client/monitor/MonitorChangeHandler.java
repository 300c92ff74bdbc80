package com.caltelin.tabgame.client.monitor;

/**
 * Handler to notify about any changes of the TaskMonitor.
 *  
 */
public interface MonitorChangeHandler {

    /**
     * The TaskMonitor has changed. Under normal circumstances the handler has to reflect the changes somehow, for instance in a
     * task bar view.
     * 
     * @param subMonitor
     *            the TaskMonitor that has changed (could also be called on the Root TaskMonitor)
     */
    public void onMonitorChange(TaskMonitor subMonitor);
}
