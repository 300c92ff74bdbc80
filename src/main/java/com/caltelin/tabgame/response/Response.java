/*
 * Common contract for parsed replies, reporting whether the request succeeded.
 */
package com.caltelin.tabgame.response;

public interface Response {
	boolean isSuccess();
}
