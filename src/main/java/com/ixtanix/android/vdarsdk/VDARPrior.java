/*
 * Base type for priors: each subclass gives its data as JSON, and constructPriorFromJSON rebuilds
 * a subclass from a JSON object by reflection.
 */
package com.ixtanix.android.vdarsdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;

/**
 * This class represents the base class for all priors.
 */
public abstract class VDARPrior {

	abstract JSONObject getPriorData() throws JSONException;
	
	static VDARPrior constructPriorFromJSON(JSONObject jsonObject) {
		if (jsonObject == null)
			return null;
		// The "classType" value must be a String equal to one of three names; a missing key, a
		// non-string value or any other name gives null.
		Object classType = jsonObject.opt("classType");
		if (classType != null && classType instanceof String)
		{
			if (!((String)classType).equals("TagPrior") && 
				!((String)classType).equals("LocalizationPrior") &&
				!((String)classType).equals("ApplicationPrior"))
				return null;
		}
		else
			return null;

		Class<?> c;
		
		try {
			// The name is prefixed with the package path and "VDAR". The class needs a public
			// constructor taking a JSONObject; any failure to load or build it returns null.
			c = VDARPrior.class.getClassLoader().loadClass("com/ixtanix/android/vdarsdk/VDAR" + classType);		
		} catch (ClassNotFoundException e) {
			return null;
		}
		
		if(c == null)
			return null;

		Constructor<?> constructor = null;
		try {
			constructor = c.getConstructor(JSONObject.class);
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
		if(constructor != null) {
			Object o;
			try {
				o = constructor.newInstance(jsonObject);
			} catch (Exception ex) {
				return null;
			}
			return (VDARPrior) o;
		} else {
			return null;
		}
	}
}
