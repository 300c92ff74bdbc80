/*
 * Holds an activity and a string parameter map; setParameter replaces any earlier value for a key,
 * and pullParams returns that same live map rather than a copy.
 */
package com.caltelin.tabgame.viewadapter;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class ParamsHolder<A extends Activity> implements IParamsHolder<A> {

    private Map<String, String> params = new HashMap<>();
    private A activity;

    public ParamsHolder(A activity) {
        this.activity = activity;
    }

    @Override
    public Map<String, String> pullParams() {
        return params;
    }

    @Override
    public A getActivity() {
        return activity;
    }

    @Override
    public void setParameter(String key, String value) {
        params.put(key, value);
    }
}
