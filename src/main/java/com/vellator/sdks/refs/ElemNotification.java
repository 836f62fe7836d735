package com.vellator.sdks.refs;

import com.vellator.sdks.refs.interfaces.IElement;

import org.json.JSONObject;

/**
 * Notification ("ntfc") element, read from the element's params. A missing key gives 0 or "".
 * <ul>
 * <li>ntfc_time: time shown on the notification, in milliseconds since the epoch (long)</li>
 * <li>ntfc_title, ntfc_text: title and text (String)</li>
 * <li>ntfc_id: notification id (int)</li>
 * </ul>
 */
public class ElemNotification implements IElement {

	private long time;
	private String title;
	private String text;
	private int notifId;

	public ElemNotification (JSONObject params){

		time = params.optLong("ntfc_time");
		title = params.optString("ntfc_title");
		text = params.optString("ntfc_text");
		notifId = params.optInt("ntfc_id");
	}

	public long getTime(){
		return time;
	}

	public String getTitle(){
		return title;
	}

	public String getText(){
		return text;
	}

	public int getNotifId(){
		return notifId;
	}

}
