package com.caltelin.tabgame.callbacks;

import com.caltelin.tabgame.response.Response;

/**
 * Callback that hands a Response object to its listener.
 */
public interface MyResponseEvent
{
	void call( Response response );
}
