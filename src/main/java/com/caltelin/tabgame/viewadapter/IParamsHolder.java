package com.caltelin.tabgame.viewadapter;

import android.app.Activity;

import java.util.Map;

/**
 * Interface for all adapters and other classes, which
 * handle params.
 * They need to know the activity to be able to do certain stuff
 */
public interface IParamsHolder<A extends Activity> {
    public Map<String, String> pullParams();

    /**
     * Typed by A so implementers return their concrete activity without casting.
     */
    public A getActivity();

    public void setParameter(String key, String value);
}
