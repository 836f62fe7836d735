/*
 * Holds the id, message and title of an "ntps" element, read from its params JSON with the ntps_
 * keys.
 */
package com.vellator.sdks.refs;

import com.vellator.sdks.refs.interfaces.IElement;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElemNotificationSimple implements IElement {

	/**
	 * A missing key gives 0 or "".
	 */
	private int id;
	private String text;
	private String title;
	@SuppressWarnings("unused")
	private JSONArray nodes;
	
	public ElemNotificationSimple (JSONObject params){
		
		id = params.optInt("ntps_id");
		text = params.optString("ntps_msg");
		title = params.optString("ntps_title");
		nodes = params.optJSONArray("nodes");
	}
	
	public int getNotifId() {
		return id;
	}
	
	public String getText(){
		return text;
	}
	
	public String getTitle(){
		return title;
	}

}
