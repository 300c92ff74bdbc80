package com.caltelin.tabgame.database;

import android.util.Log;

import io.objectbox.converter.PropertyConverter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts an ObjectBox integer-list property to and from a JSON object that holds the list under
 * the key "array", so [3, 7] is stored as {"array":[3,7]}. A null value maps to null in both
 * directions.
 */
public class IntegerListConverter implements PropertyConverter<ArrayList<Integer>, String>  {
    private static final String LOG_TAG = StringListConverter.class.getName();

    @Override
    public ArrayList<Integer> convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        ArrayList<Integer> integerList = new ArrayList<>();
        // On malformed JSON or a missing key the error is logged and the list is returned with
        // whatever integers were read before the failure, possibly empty.
        try {
            JSONObject jsonObject = new JSONObject(databaseValue);
            JSONArray jsonArray = jsonObject.getJSONArray("array");
            for(int i = 0; i < jsonArray.length(); i++){
                integerList.add(jsonArray.getInt(i));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
        return integerList;
    }

    @Override
    public String convertToDatabaseValue(ArrayList<Integer> entityProperty) {
        if (entityProperty == null) {
            return null;
        }
        // Wrapping the array in an object means the stored text is always a JSON object, the form
        // the reader expects.
        JSONArray jsonArray = new JSONArray(entityProperty);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("array", jsonArray);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
        return jsonObject.toString();
    }
}
