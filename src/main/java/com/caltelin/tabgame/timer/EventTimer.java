/*
 * Starts the base timer from the event times stored in EventPreference and ignores the arguments
 * it is given. start always passes zeros.
 */
package com.caltelin.tabgame.timer;

import com.dorvario.esptotcore.timer.AbstractDorvarioTimer;
import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.preferences.EventPreference;

public abstract class EventTimer extends AbstractDorvarioTimer {

	@Override
	protected void startTheTimer(long timerLength, long currentTime) {
		
		long timerEndTime = EventPreference.getInstance().getEventTimeInMillis(TabtourApp.getAppContext());
		// Start time is event end minus the stored time till the end. The call passes (end, start)
		// in the slots named timerLength and currentTime.
		long timerStartTime =  timerEndTime - EventPreference.getInstance().getTimeTillEventEnd(TabtourApp.getAppContext());
		
		super.startTheTimer(timerEndTime, timerStartTime);
	}
	
	@Override
	public synchronized void start() {
		startTheTimer(0,0);
	}
}
