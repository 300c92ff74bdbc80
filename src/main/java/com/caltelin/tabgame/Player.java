/*
 * Inherits all behaviour of MainActivity unchanged; it only declares a log tag.
 */
package com.caltelin.tabgame;

public class Player extends MainActivity {

    private static final String LOG_TAG = Player.class.getName();
}
