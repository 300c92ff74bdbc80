package com.caltelin.tabgame.callbacks;

/**
 * Callback that receives a single message string when its event fires.
 */
public interface MessageEvent
{
	void call( String message );
}
