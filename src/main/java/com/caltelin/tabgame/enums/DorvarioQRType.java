/*
 * Four constants with no fields or behaviour; only their names and declaration order tell them
 * apart.
 */
package com.caltelin.tabgame.enums;

public enum DorvarioQRType {
	WayPointQR,
	EventQR,
	EventDemoUserQR,
	EventAccountQR
}
