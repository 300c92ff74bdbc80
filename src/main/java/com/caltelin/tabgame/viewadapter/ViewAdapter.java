/*
 * Contract for activity adapters that translate between view ids and request parameter names and
 * that show or clear server error responses.
 */
package com.caltelin.tabgame.viewadapter;

import android.app.Activity;

import com.caltelin.tabgame.response.ErrorResponse;

import java.util.Map;

public interface ViewAdapter<A extends Activity> extends IParamsHolder<A> {

    String getParameter(int viewId);

    int getViewId(String paramName);

    Map<Integer, String> getViewParameterMap();

    void processErrorResponse(ErrorResponse response);

    void removeErrors();

}
