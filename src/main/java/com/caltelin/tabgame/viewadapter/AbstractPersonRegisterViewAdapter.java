/*
 * Person adapter for registration whose view-to-parameter map starts empty, so pullParams and
 * removeErrors cover only the entries that subclasses add. A success response writes the email and
 * username back into their fields.
 */
package com.caltelin.tabgame.viewadapter;

import android.app.Activity;

import com.caltelin.tabgame.response.PersonResponse;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPersonRegisterViewAdapter<A extends Activity> extends AbstractPersonViewAdapter<A> {

    private static final String LOG_TAG = AbstractPersonRegisterViewAdapter.class.getName();

    public AbstractPersonRegisterViewAdapter(A activity) {
        super(activity);

        viewParamMap = new HashMap<Integer, String>();
    }

    @Override
    public Map<Integer, String> getViewParameterMap() {
        return viewParamMap;
    }

    @Override
    public void pushSuccessResponse(PersonResponse tgUser) {
        super.pushSuccessResponse(tgUser);
        setValueToView("email", tgUser.getEmail());
        setValueToView("username", tgUser.getUsername());
    }
}
