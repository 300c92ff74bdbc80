/*
 * Parses a success response whose data element holds a "person" object with a "tg_address" array,
 * keeping only the first address and exposing its fields through getters. Each field is read with
 * getString, so a key missing from that address leaves the field null rather than failing.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address response holding the first address of the person.
 */
public class AddressResponse extends SuccessResponse {

    private final String street;
    private final String number;
    private final String zipcode;
    private final String city;
    private final String country;
    private final String phone;
    private final String fax;
    private final String mobile;

    public AddressResponse(JSONObject jsonObject) throws ResponseException {
        super(jsonObject);
        JSONObject person = getChild(getDataElement(), "person");
        JSONArray addresses = getArray(person, "tg_address");
        JSONObject address;
        // Unlike the lenient helpers, an absent, JSON-null or empty address array is an error
        // here, so a constructed AddressResponse always came from a real address entry.
        if (addresses == null || addresses.length() < 1) {
            throw new ResponseException("No address avaialable");
        } else {
            try {
                // Only index 0 is read and further addresses are ignored; a first entry that is
                // not a JSON object is reported as the same "no address" error.
                address = addresses.getJSONObject(0);
            } catch (JSONException e) {
                throw new ResponseException("No address avaialable");
            }
        }

        this.street = getString(address, "street");
        this.number = getString(address, "number");
        this.zipcode = getString(address, "zipcode");
        this.city = getString(address, "city");
        this.country = getString(address, "country");
        this.phone = getString(address, "phone");
        this.fax = getString(address, "tax");
        this.mobile = getString(address, "mobile");
    }

    public String getStreet() {
        return street;
    }

    public String getNumber() {
        return number;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getMobile() {
        return mobile;
    }
}
