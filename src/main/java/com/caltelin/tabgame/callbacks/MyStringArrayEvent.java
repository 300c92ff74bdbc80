package com.caltelin.tabgame.callbacks;

import java.util.LinkedList;

/**
 * Callback that passes a linked list of strings to its listener.
 */
public interface MyStringArrayEvent
{
	void call( LinkedList<String> returnArray );
}
