/*
 * Serializable QR scan result; getContent pulls an id out of link-shaped codes and otherwise
 * returns the raw text.
 */
package com.caltelin.tabgame;

import android.content.Context;

import java.io.Serializable;

public class ScanQRCodeOutcome implements Serializable {
	private static final long serialVersionUID = -2636650879571221811L;
	private final String content;
	private final String format;
	
	public ScanQRCodeOutcome(String content, String format) {
		super();
		this.content = content;
		this.format = format;
	}
	
	public String getContent(Context context) {
        if (content != null && (
            content.startsWith(context.getString(R.string.scheme_http)) ||
            content.startsWith(context.getString(R.string.scheme_dorvario)))) {
            String[] data = content.split("/");
            boolean next = false;
            for (String string : data) {
                if (next) {
                    return string;
                }
                if (string.equals("d")) {
                    next = true;
                }
            }

        }
		return content;
	}

	public String getFormat() {
		return this.format;
	}
}
