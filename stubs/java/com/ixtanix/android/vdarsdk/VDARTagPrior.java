// Stand-in for the AR SDK's VDARTagPrior (its closed native engine is not here): a prior naming one model tag.
package com.ixtanix.android.vdarsdk;

import org.json.JSONException;
import org.json.JSONObject;

public class VDARTagPrior extends VDARPrior {
    private final String tag;

    public VDARTagPrior(String tag) { this.tag = tag; }

    @Override
    JSONObject getPriorData() {
        try {
            return new JSONObject().put("classType", "TagPrior").put("tag", tag);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
