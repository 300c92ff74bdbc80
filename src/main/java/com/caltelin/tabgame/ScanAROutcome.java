/*
 * Serializable result of an AR scan: the remote id and whether one was found.
 */
package com.caltelin.tabgame;

import java.io.Serializable;

public class ScanAROutcome implements Serializable {
	private String remoteId;
	private boolean foundRemoteId;
	
	public ScanAROutcome(String remoteId, boolean foundRemoteId) {
		super();
		this.remoteId = remoteId;
		this.foundRemoteId = foundRemoteId;
	}
	
	public String getRemoteId() {
		// A null id is returned as an empty string, so callers need no null check.
		if(remoteId == null) {
			return "";
		}
		return remoteId;
	}

	public boolean hasFoundRemoteId() {
		return foundRemoteId;
	}
}
