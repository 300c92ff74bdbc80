/*
 * Extends the map inherited from AbstractPersonRegisterViewAdapter with the registration form's
 * email, username, password and confirmation fields. It supplies "register_" as the resource name
 * prefix and the email field as the salt view.
 */
package com.caltelin.tabgame.viewadapter;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.Register;

import java.util.Map;

public class RegisterViewAdapter extends AbstractPersonRegisterViewAdapter<Register> {

    /**
     * Initialized only after the super constructor returns, so the constructor's puts add to the
     * parent's map object.
     */
    private Map<Integer, String> viewParamMap = super.getViewParameterMap();

    public RegisterViewAdapter(Register activity) {
        super(activity);
        viewParamMap.put(resourceNameToViewId("email"), "email");
        viewParamMap.put(resourceNameToViewId("username"), "username");
        viewParamMap.put(resourceNameToViewId("pw"), "password");
        viewParamMap.put(resourceNameToViewId("pw_confirm"), "confirm_password");
    }

    @Override
    public Map<Integer, String> getViewParameterMap() {
        return viewParamMap;
    }

    @Override
    public Integer getSaltViewId() {
        return R.id.register_email;
    }

    @Override
    protected String getResourceNamePrefix() {
        return "register_";
    }
}
