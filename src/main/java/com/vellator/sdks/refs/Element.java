/*
 * Represents one promotional element, built either from server JSON or from a database row.
 * loadElement then turns its params into one typed payload chosen by the type code. "ntfc",
 * "bnnr", "btnn", "wndw", "brws" and "ntps" map to their own classes, and any other code becomes
 * ElemMedia. toContentValues and toString write the scalar fields back out. hasExpired and
 * isInArea check the end time and the geographic radius.
 */
package com.vellator.sdks.refs;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import com.vellator.sdks.refs.interfaces.IElement;

import org.json.JSONException;
import org.json.JSONObject;

public class Element implements IElement {
	
	/**
	 * Local database row id (_id). It is -1 for an element built from JSON. elementId holds the
	 * "id" key instead.
	 */
	private long id;
	private long session;
	private String status;
	private long elementId;
	private long notyId;
	private String name;
	private long start;
	/**
	 * Seconds since the epoch; hasExpired multiplies it by 1000 before comparing with the clock.
	 */
	private long end;
	private double lat;
	private double lon;
	/**
	 * Radius in metres, checked against Location.distanceTo in isInArea.
	 */
	private int radio;
	private int urgent;
	private String type;
	private int notified;
	/**
	 * Starts as an empty object so that toContentValues can call toString when no params key was
	 * given.
	 */
	private JSONObject params = new JSONObject();
	
	/**
	 * The object of this element's type; the getters of the other types return null.
	 */
	private ElemNotification notification = null;
	private ElemBanner banner = null;
	private ElemButton button = null;
	private ElemWindow window = null;
	private ElemBrowser browser = null;
	private ElemMedia media = null;
	private ElemNotificationSimple notificationSimple = null;
	
	public int getNotified(){
		return notified;
	}
	
	public void setNotified(int notified){
		this.notified = notified;
	}
	
	public long getSession() {
		return session;
	}

	public void setSession(long session) {
		this.session = session;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public int getRadio() {
		return radio;
	}

	public void setRadio(int radio) {
		this.radio = radio;
	}

	public int getUrgent() {
		return urgent;
	}

	public void setUrgent(int urgent) {
		this.urgent = urgent;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public JSONObject getParams() {
		return params;
	}

	public void setParams(JSONObject params) {
		this.params = params;
	}

	public void setElementId(long elementId) {
		this.elementId = elementId;
	}

	public void setName(String name) {
		this.name = name;
	}

    public long getNotyId(){
        return notyId;
    }
    
    public void setNotyId(long notyId) {
		this.notyId = notyId;
	}
	
	public Element(JSONObject jsData){
		
		// -1 makes toContentValues leave out _id.
		this.id = -1;
		
		// Keys that are absent keep the Java defaults (0 or null; params stays empty). "type" must be
		// present, because loadElement calls equals on it.
		if (jsData.has("session"))
			this.session = jsData.optLong("session",0L);
		
		if (jsData.has("status"))
			this.status = jsData.optString("status");
		
		if (jsData.has("id"))
			this.elementId = jsData.optLong("id",0L);


		if (jsData.has("noty_id"))
			this.notyId = jsData.optLong("noty_id",0L);

		if (jsData.has("name"))
			this.name = jsData.optString("name");
		
		if (jsData.has("start"))
			this.start = jsData.optLong("start",0L);			
		
		if (jsData.has("end"))
			this.end = jsData.optLong("end",0L);
		
		// The long default 0L widens to 0.0.
		if (jsData.has("lat"))
			this.lat = jsData.optDouble("lat",0L);
		
		if (jsData.has("lon"))
			this.lon = jsData.optDouble("lon",0L);
		
		if (jsData.has("radio"))
			this.radio = jsData.optInt("radio",0);
		
		if (jsData.has("notified"))
			this.notified = jsData.optInt("notified",0);
		
		if (jsData.has("urgent"))
			this.urgent = jsData.optInt("urgent");
		
		if (jsData.has("type"))
			this.type = jsData.optString("type");
		
		if (jsData.has("params"))
			this.params = jsData.optJSONObject("params");
		
		loadElement(type, params);
		
	}
	
	/**
	 * The cursor must contain every column read here except noty_id, which is read only when
	 * getColumnIndex finds it.
	 */
	public Element (Cursor c){
		this.id = c.getLong(c.getColumnIndex("_id"));
		this.session = c.getLong(c.getColumnIndex("session"));
		this.status = c.getString(c.getColumnIndex("status"));
		this.elementId = c.getLong(c.getColumnIndex("id"));
		if (c.getColumnIndex("noty_id") != -1){
			this.notyId = c.getLong(c.getColumnIndex("noty_id"));
		}
		this.name = c.getString(c.getColumnIndex("name"));
		this.start = c.getLong(c.getColumnIndex("start"));
		this.end = c.getLong(c.getColumnIndex("end"));
		this.lat = c.getDouble(c.getColumnIndex("lat"));
		this.lon = c.getDouble(c.getColumnIndex("lon"));
		this.radio = c.getInt(c.getColumnIndex("radio"));
		this.urgent = c.getInt(c.getColumnIndex("urgent"));
		this.type = c.getString(c.getColumnIndex("type"));
		this.notified = c.getInt(c.getColumnIndex("notified"));
		// If the stored params are not valid JSON, params stays empty and the element is still
		// built.
		try {
			this.params = new JSONObject(c.getString(c.getColumnIndex("params")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		loadElement(this.type, this.params);
	}
	
	/**
	 * Sets exactly one typed field. For example, "wndw" fills window and leaves the other getters
	 * returning null. An unlisted code such as "vdeo" falls through to media.
	 */
	private void loadElement(String mType, JSONObject mParams){
		if (mType.equals("ntfc")){
			notification = new ElemNotification (mParams);	
			return;
		}
		
		if (mType.equals("bnnr")){
			banner = new ElemBanner (mParams);	
			return;
		}
		
		if (mType.equals("btnn")){
			button = new ElemButton (mParams);
			return;
		}
		
		if (mType.equals("wndw")){
			window = new ElemWindow (mParams);
			return;
		}
		
		if (mType.equals("brws")){
			browser = new ElemBrowser (mParams);
			return;
		}
		
		if (mType.equals("ntps")){
			notificationSimple = new ElemNotificationSimple (mParams);
			return;
		}
		
		media = new ElemMedia (mParams);
	}

	@Override
	public String toString() {
		// Returns "" if building the JSON throws. noty_id is not included in the output.
		String s = "";
		try{

			JSONObject objJson  = new JSONObject();
			objJson.put("session", this.session);
			objJson.put("id", this.elementId);
			objJson.put("name", this.name);
			objJson.put("status", this.status);
			objJson.put("start", this.start);
			objJson.put("end", this.end);
			objJson.put("lat", this.lat);
			objJson.put("lon", this.lon);
			objJson.put("radio", this.radio);
			objJson.put("urgent", this.urgent);
			objJson.put("type", this.type);
			objJson.put("params", this.params);
			objJson.put("notified", notified);

            s = objJson.toString();
			
			
		}catch(JSONException e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return s;
    }
	
	/**
	 * _id is included only for rows that came from the database. noty_id is not written.
	 */
	public ContentValues toContentValues(){
		ContentValues values = new ContentValues();
		if (this.id != -1){
			values.put("_id", this.id);
		}
		values.put("session", this.session);
		values.put("status", this.status);
		values.put("id", this.elementId);
		values.put("name", this.name);
		values.put("start", this.start);
		values.put("end", this.end);
		values.put("lat", this.lat);
		values.put("lon", this.lon);
		values.put("radio", this.radio);
		values.put("urgent", this.urgent);
		values.put("type", this.type);
		values.put("params", this.params.toString());
		values.put("notified", notified);
		
		return values;
	}
	
	/**
	 * Calling equals on the argument means a null type gives false; mType itself must not be null.
	 */
	public boolean isType(String mType){
		return mType.equals(type);
	}

	public boolean hasExpired(){
        Log.i("ELEMENT EXPIRADO", "end: "+end*1000L+ "time"+ System.currentTimeMillis());
		// For example, end = 100 compares 100000 ms with the current time. An element with no end
		// (0) counts as expired.
		return (end*1000L < System.currentTimeMillis());
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getElementId() {
		return this.elementId;
	}
	
	public String getName() {
		return name;
	}

	public ElemNotification getNotification(){
		return notification;
	}
	
	public ElemNotificationSimple getNotificationSimple(){
		return notificationSimple;
	}
	
	public ElemBanner getBanner(){
		return banner;
	}
	
	public ElemButton getButton(){
		return button;
	}
	
	public ElemWindow getWindow(){
		return window;
	}
	
	public ElemBrowser getBrowser(){
		return browser;
	}
	
	public ElemMedia getMedia(){
		return media;
	}

	/**
	 * A distance equal to the radius counts as inside. For example, with radio 100, a user 150 m
	 * away gives false, and with radio 0 only the exact point matches.
	 */
	public boolean isInArea(final double latitude, final double longitude) {

        // The provider string is empty because only the coordinates are used for distanceTo.
        Location userPos = new Location("");
		userPos.setLatitude(latitude);
		userPos.setLongitude(longitude);
		
		Location elemPos = new Location("");
		elemPos.setLatitude(this.lat);
		elemPos.setLongitude(this.lon);
		
		if (elemPos.distanceTo(userPos) > this.radio){
            return false;
        } else {
			return true;
		}
	}
}
