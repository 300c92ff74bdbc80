/*
 * Binds the login screen's password and email fields to the parameter names "password" and "email"
 * and names the email field as the salt view. The map is static, shared by every instance and
 * filled once when the class loads.
 */
package com.caltelin.tabgame.viewadapter;

import android.app.Activity;

import com.caltelin.tabgame.R;

import java.util.HashMap;
import java.util.Map;

public class LoginViewAdapter extends AbstractViewAdapter<Activity> {

    private static final Map<Integer, String> VIEW_PARAM_MAP = new HashMap<>();

    public LoginViewAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public Map<Integer, String> getViewParameterMap() {
        return VIEW_PARAM_MAP;
    }

    @Override
    public Integer getSaltViewId() {
        return R.id.login_email;
    }

    static {
        VIEW_PARAM_MAP.put(R.id.login_pw, "password");
        VIEW_PARAM_MAP.put(R.id.login_email, "email");
    }
}
