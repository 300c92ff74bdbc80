package com.caltelin.tabgame.callbacks;

/**
 * Callback without arguments, invoked when its event occurs.
 */
public interface MyEvent
{
	void call();
}
