package com.caltelin.tabgame.interfaces;

/**
 * Has a single method, so a lambda can implement it where the language level allows.
 */
public interface ITimerTask {
    /**
     * The method is called on timer event. Has to be implemented individually.
     */
    void perform();
}
