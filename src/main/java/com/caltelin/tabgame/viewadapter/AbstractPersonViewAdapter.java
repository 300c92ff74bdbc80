/*
 * Base for person forms that find views by string name. Each name is prefixed with
 * getResourceNamePrefix and looked up as an R.id field, so subclasses can refer to fields as
 * "email" or "city". Subclasses fill viewParamMap, which drives pullParams and removeErrors.
 */
package com.caltelin.tabgame.viewadapter;

import android.app.Activity;
import android.view.View;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.response.PersonResponse;
import com.caltelin.tabgame.system.Util;

import java.util.Map;

public abstract class AbstractPersonViewAdapter<A extends Activity> extends AbstractViewAdapter<A> {

    private static final String LOG_TAG = AbstractPersonViewAdapter.class.getName();
    protected Map<Integer, String> viewParamMap;

    public AbstractPersonViewAdapter(A activity) {
        super(activity);
    }
    @Override
    public Map<Integer, String> getViewParameterMap() {
        return viewParamMap;
    }

    @Override
    public Map<String, String> pullParams() {
        return super.pullParams();
    }

    /**
     * Clears the field errors; subclasses call this first and then write the response values.
     */
    public void pushSuccessResponse(PersonResponse tgUser) {
        removeErrors();
    }

    protected void setValueToView(String resourceName, String newValue) {
        setValueToView(resourceNameToViewId(resourceName), newValue);
    }

    protected <V extends View> V getView(String resourceName) {
        return getView(resourceNameToViewId(resourceName));
    }

    /**
     * With prefix P, the name "city" resolves the id named P + "city"; what happens for a missing
     * name depends on Util.getResourceIdByName.
     */
    protected int resourceNameToViewId(String fieldName) {
        return Util.getResourceIdByName(getResourceNamePrefix()
                + fieldName, R.id.class);
    }

    protected abstract String getResourceNamePrefix();

}
