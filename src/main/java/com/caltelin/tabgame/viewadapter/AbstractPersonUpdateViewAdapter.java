/*
 * Person adapter for editing a profile. It binds seven text fields to request parameters, adds a
 * gender parameter taken from two radio buttons, and fills the fields back from a PersonResponse.
 * All views are found through the subclass's resource prefix when the adapter is built.
 */
package com.caltelin.tabgame.viewadapter;

import android.app.Activity;
import android.widget.RadioButton;

import com.caltelin.tabgame.response.PersonResponse;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPersonUpdateViewAdapter<A extends Activity> extends AbstractPersonViewAdapter<A> {

    private static final String LOG_TAG = AbstractPersonUpdateViewAdapter.class.getName();
    private RadioButton maleButton;
    private RadioButton femaleButton;

    public AbstractPersonUpdateViewAdapter(A activity) {
        super(activity);
        viewParamMap = new HashMap<Integer, String>();
        viewParamMap.put(resourceNameToViewId("username"), "username");
        viewParamMap.put(resourceNameToViewId("firstname"), "firstname");
        // The lastname view is sent as the "name" parameter, matching PersonResponse.getName,
        // which fills it.
        viewParamMap.put(resourceNameToViewId("lastname"), "name");
        viewParamMap.put(resourceNameToViewId("city"), "city");
        viewParamMap.put(resourceNameToViewId("street"), "street");
        viewParamMap.put(resourceNameToViewId("zipcode"), "zipcode");
        viewParamMap.put(resourceNameToViewId("number"), "number");
        // The buttons are looked up once in the constructor, so the activity layout must already
        // hold these views.
        maleButton = (RadioButton) getView("radioMale");
        femaleButton = (RadioButton) getView("radioFemale");
    }

    @Override
    public Map<String, String> pullParams() {
        Map<String, String> params = super.pullParams();
        // Only the male button is read: checked gives "m", anything else gives "w".
        params.put("gender", getMaleButton().isChecked() ? "m" : "w");
        return params;
    }

    @Override
    public void pushSuccessResponse(PersonResponse tgUser) {
        super.pushSuccessResponse(tgUser);

        // Email is shown but has no entry in viewParamMap, so pullParams never sends it.
        setValueToView("email", tgUser.getEmail());
        setValueToView("username", tgUser.getUsername());
        setValueToView("firstname", tgUser.getFirstname());
        setValueToView("lastname", tgUser.getName());
        // The address fields keep their previous text when the response has no address.
        if(tgUser.getAddressResponse() != null) {
            setValueToView("street", tgUser.getAddressResponse().getStreet());
            setValueToView("number", tgUser.getAddressResponse().getNumber());
            setValueToView("zipcode", tgUser.getAddressResponse().getZipcode());
            setValueToView("city", tgUser.getAddressResponse().getCity());
        }

        // A missing gender defaults to male: "M" or null checks male, "w" checks female, and
        // exactly one button ends up checked.
        getMaleButton().setChecked(tgUser.getGender() == null || tgUser.getGender().equalsIgnoreCase("m"));
        getFemaleButton().setChecked(!getMaleButton().isChecked());
    }

    public RadioButton getMaleButton() {
        return maleButton;
    }

    public RadioButton getFemaleButton() {
        return femaleButton;
    }

}
