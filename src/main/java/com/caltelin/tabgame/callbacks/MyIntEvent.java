package com.caltelin.tabgame.callbacks;

/**
 * Callback that delivers a single int value to its listener.
 */
public interface MyIntEvent
{
	void call( int value );
}
