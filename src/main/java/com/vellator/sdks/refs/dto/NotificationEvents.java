package com.vellator.sdks.refs.dto;

/**
 * Header of a geofence entry event, written with Gson; the field names are the keys the server
 * reads: app_id, node_id, cType_id, IP, gmt_zone, lat, lon, events.
 */
public class NotificationEvents {

	private long app_id;
	private long node_id;
	private int cType_id;
	private String IP;
	private String gmt_zone;
	private float lat;
	private float lon;
	private int events;

	public void setApp_id(long app_id) {
		this.app_id = app_id;
	}

	public void setNode_id(long node_id) {
		this.node_id = node_id;
	}

	public void setcType_id(int cType_id) {
		this.cType_id = cType_id;
	}

	public void setIP(String IP) {
		this.IP = IP;
	}

	public void setGmt_zone(String gmt_zone) {
		this.gmt_zone = gmt_zone;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	public void setEvents(int events) {
		this.events = events;
	}

}
