package com.ixtanix.android.vdarsdk;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An intersection prior is used to combine two priors with a AND operator.
 */
public class VDARIntersectionPrior extends VDARPrior {

	/**
	 * Constructor for internal use.
	 */
	public VDARIntersectionPrior() {
		super();
	}

	/**
	 * Instantiate an new intersection prior with an array of sub priors.
	 *
	 * @param priors The array of priors (must contain at least two priors).
	 */
	public VDARIntersectionPrior(ArrayList<VDARPrior> priors) {
		super();
		this.priors = priors;
	}

	/**
	 * Construct an intersection prior from a JSON object.
	 * @param object The JSON object defining the prior.
	 */
	public VDARIntersectionPrior (JSONObject object){
		super ();
		
		try{
			Object nestedPriors = object.get("priors");
			if (nestedPriors!=null && nestedPriors instanceof JSONArray)
			{
				for(int i = 0; i < ((JSONArray) nestedPriors).length(); i++){
					Object oNestedPrior = ((JSONArray) nestedPriors).opt(i);
					if(oNestedPrior instanceof JSONObject){
						VDARPrior nestedPrior = VDARPrior.constructPriorFromJSON((JSONObject) oNestedPrior);
						if(nestedPrior!=null){
							priors.add(nestedPrior);
						}						
					}
				}
			}
		}catch (Exception e) {
			Log.e("VDARIntersectionPrior", "Unable to parse the intersection prior from JSON", e);
		}
	}

	private ArrayList<VDARPrior> priors = new ArrayList<VDARPrior>();

	@Override
	public String toString (){
		String priorsDesc = "";
		for (VDARPrior aPrior : priors)
		{
			priorsDesc += aPrior.toString()+",";
		}
		return "<IntersectionPrior:"+priorsDesc+">";
	}

	/**
	 * Get the priors used for matching the image anchor.
	 * @return The priors used for matching.
	 */
	public ArrayList<VDARPrior> getPriors() {
		return priors;
	}

	/**
	 * Set the priors used for media anchor, it should at least contains two priors.
	 * @param priors The nested priors.
	 */
	public void setPriors(ArrayList<VDARPrior> priors) {
		this.priors = priors;
	}

	@Override
	public boolean equals (Object otherObject)
	{
		if (!(otherObject instanceof VDARIntersectionPrior))
			return false;

		VDARIntersectionPrior otherPrior = (VDARIntersectionPrior) otherObject;
		return (priors.equals(otherPrior.getPriors()));
	}

	@Override
	JSONObject getPriorData() throws JSONException {
		if(priors==null){
			throw new RuntimeException("An intersection prior has to have its nest priors assigned before using it.");
		}
		JSONObject object = new JSONObject();
		object.put("classType","IntersectionPrior");
		ArrayList<JSONObject> nestedPriors = new ArrayList<JSONObject>();
		for(VDARPrior nestedPrior : this.priors){
			nestedPriors.add(nestedPrior.getPriorData());
		}
		object.put("priors",new JSONArray(nestedPriors));

		return object;
	}
}
