package com.vellator.sdks.refs;

import com.vellator.sdks.refs.interfaces.IElement;

import org.json.JSONObject;

/**
 * Window ("wndw") element, read from the element's params. A missing key gives 0, "" or false.
 * <ul>
 * <li>wndw_url: URL shown when the device is inside the element's area (String)</li>
 * <li>wndw_alt_url: URL shown outside the area, "" for none (String)</li>
 * <li>wndw_full: true to fill the parent layout (boolean)</li>
 * <li>wndw_width, wndw_height, wndw_x, wndw_y: size and margins in pixels when not full (int)</li>
 * <li>wndw_store: true to keep the window stored after it has been shown (boolean)</li>
 * <li>wndw_nid: notification id of the window, a JSON number (int)</li>
 * <li>wndw_title, wndw_desc: title and description for lists and notifications (String)</li>
 * </ul>
 */
public class ElemWindow implements IElement {

	private String url;
	private String alternativeUrl;
	private boolean fullDisplay;
	private int width;
	private int height;
	private int x;
	private int y;
	private boolean storable;
	private int notificationId;
	private String title;
	private String description;

	public ElemWindow (JSONObject params){

		url = params.optString("wndw_url");
		alternativeUrl = params.optString("wndw_alt_url");
		fullDisplay = params.optBoolean("wndw_full");
		width = params.optInt("wndw_width");
		height = params.optInt("wndw_height");
		x = params.optInt("wndw_x");
		y = params.optInt("wndw_y");
		storable = params.optBoolean("wndw_store");
		notificationId = params.optInt("wndw_nid");
		title = params.optString("wndw_title");
		description = params.optString("wndw_desc");
	}

	public String getURL(){
		return url;
	}

	public String getAlternativeURL(){
		return alternativeUrl;
	}

	public boolean isFullDisplay(){
		return fullDisplay;
	}

	public int getWidth(){
		return width;
	}

	public int getHeight(){
		return height;
	}

	public int getX(){
		return x;
	}

	public int getY(){
		return y;
	}

	public boolean isStorable(){
		return storable;
	}

	public int getNotificationId(){
		return notificationId;
	}

	public String getTitle(){
		return title;
	}

	public String getDescription(){
		return description;
	}

}
