package com.caltelin.tabgame.callbacks;

/**
 * Callback that reports whether an operation succeeded, as a boolean.
 */
public interface MyBoolEvent
{
	void call( boolean success ); 
}
