/*
 * Base adapter that moves values between an activity's TextViews and request parameters.
 * Subclasses supply getViewParameterMap, which maps view ids to parameter names and drives pulling
 * values, clearing errors and placing server errors on fields. Password fields are hashed with
 * SHA-1 together with a salt read from an optional view. Error codes are turned into messages
 * through string resources whose names start with the error_code_ prefix.
 */
package com.caltelin.tabgame.viewadapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.system.Security;
import com.caltelin.tabgame.system.Util;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractViewAdapter<A extends Activity> extends ParamsHolder<A> implements ViewAdapter<A> {

    private static String LOG_TAG = AbstractViewAdapter.class.getName();

    protected AbstractViewAdapter(A activity) {
        super(activity);
    }

    public abstract Integer getSaltViewId();

    /**
     * With no salt view the salt is empty; otherwise it is that view's current text.
     */
    private String getSalt(Map<Integer, String> viewMap) {
        String salt;
        Integer saltViewId = getSaltViewId();
        if(saltViewId == null) {
            salt = "";
        } else {
            salt = getValueFromView(getView(saltViewId));
        }
        return salt;
    }

    @Override
    public Map<String, String> pullParams() {
        return getParamsValues(getViewParameterMap());
    }

    protected Map<String, String> getParamsValues(Map<Integer, String> viewMap) {
        Map<String, String> params = new HashMap<String, String>(viewMap.size());
        // Iteration follows the HashMap key order, so the field order is not fixed; the result
        // holds one entry per mapped view.
        for (Integer viewId : viewMap.keySet()) {
            String parameterName = viewMap.get(viewId);

            String parameterValue = getValueFromView(getView(viewId));
            // The name is matched without regard to case, so "Password" is hashed too. For
            // example, text "pw" with salt view text "x1" sends the SHA-1 of "pwx1".
            if (parameterName.equalsIgnoreCase("password") || parameterName.equalsIgnoreCase("confirm_password")) {
                try {
                    parameterValue = Security.hash(parameterValue + getSalt(viewMap), "SHA-1");
                } catch (NoSuchAlgorithmException e) {
                    Log.wtf(getActivity().getClass().getName(), e.getMessage(), e);
                }
            }
            params.put(parameterName, parameterValue);
        }
        return params;
    }

    @Override
    public String getParameter(int viewId) {
        return getViewParameterMap().get(viewId);
    }

    @Override
    public int getViewId(String parameterName) {
        // This is a linear search by value. With duplicate parameter names the first entry in map
        // order wins. A result of -1 matches no view, so findViewById returns null.
        for (Map.Entry<Integer, String> entry : getViewParameterMap().entrySet()) {
            if( entry.getValue().equals(parameterName) ) {
                return entry.getKey();
            }
        }
        return -1;
    }

    @Override
    public void removeErrors() {
        for (Integer viewId : getViewParameterMap().keySet()) {
            removeErrorFromView(getView(viewId));
        }

    }

    @Override
    public void processErrorResponse(ErrorResponse errorResponse) {
        // Each error key is a parameter name and each value is an error code, shown on the
        // matching field as a resolved message.
        for (String parameterName : errorResponse.getErrors().keySet()) {
            View view = getView(getViewId(parameterName));
            if ( view != null ) { // does not break with invalid parameters
                setErrorOnView(view, errorResponse.getErrors().get(parameterName));
            }
        }
    }

    protected String getValueFromView(View view) {
        // Only TextView and its subclasses, such as EditText, are supported; any other view, or
        // null, throws IllegalArgumentException.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        throw new IllegalArgumentException("view type " + (view!=null?view.getClass().getName():"<null>") + " unsupported");
    }

    protected void setValueToView(View view, String newValue) {
        if (view instanceof TextView) ((TextView) view).setText(newValue);
        else throw new IllegalArgumentException("view type " + (view!=null?
                view.getClass().getName() + "(id="+Integer.toHexString(view.getId())+")":"<null>")
                + " unsupported");
    }

    protected void setErrorOnView(View view, String value) {

        String messageValue = getErrorMessage(value);

        if (view instanceof TextView) ((TextView) view).setError(messageValue);
        else throw new IllegalArgumentException("view type " + (view!=null?
                view.getClass().getName() + "(id="+Integer.toHexString(view.getId())+")":"<null>")
                + " unsupported");
    }

    private static final String ERROR_CODE_RESOURCE_PREFIX = "error_code_";

    protected void removeErrorFromView(View view) {
        if (view instanceof TextView) ((TextView) view).setError(null);
        else throw new IllegalArgumentException("view type " + (view!=null?
                view.getClass().getName() + "(id="+Integer.toHexString(view.getId())+")":"<null>")
                + " unsupported");
    }

    protected void setValueToView(int viewId, String value) {
        setValueToView(getView(viewId), value);
    }

    /**
     * This is an unchecked cast: the caller's expected type must match the real view, or a
     * ClassCastException occurs where the result is used.
     */
    protected <V extends View> V getView(int viewId) {
        return (V) getActivity().findViewById(viewId);
    }

    protected String getErrorMessage(String value) {
        final String resourceKey = ERROR_CODE_RESOURCE_PREFIX + value;
        Integer resourceId = null;
        try {
            // If the lookup for a code throws, the code is logged and shown as the raw string. For
            // example, "taken" looks up error_code_taken.
            resourceId = Util.getResourceIdByName(resourceKey, R.string.class);
        } catch (Exception e) {
            Log.w(LOG_TAG, "errorCode not found: " + value, e);
        }
        if ( resourceId == null ) return value;
        return getActivity().getString(resourceId);
    }

}
