package com.vellator.sdks.sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the tracked events in database table 0 until the server has received them.
 */
public class EventHandler {

	private static final String TAG = "SETS_EVENTS";

	public static final String TYPE_TEXT = "text";
	public static final String TYPE_CLCK = "clck";

	/**
	 * Names of the fields of each event, in the order their values follow in the "events" array.
	 */
	private static final String[] EVENT_FIELDS = { "timestamp", "object_id", "type", "name", "text" };

	private static EventHandler eventHandler = null;

	private EventHandler() {
	}

	public static synchronized EventHandler getInstance() {

		if (eventHandler == null) {
			eventHandler = new EventHandler();
		}
		return eventHandler;
	}

	/**
	 * Stores a new pending event.
	 * 
	 * @param objectId
	 *            id of the object the event belongs to.
	 * @param objectName
	 *            name of the object.
	 * @param type
	 *            TYPE_TEXT or TYPE_CLCK.
	 * @param text
	 *            text of the event (empty for clicks).
	 * @return the database position of the event.
	 */
	public long addEvent(long objectId, String objectName, String type, String text) {

		ContentValues values = new ContentValues();
		values.put("object_id", objectId);
		values.put("name", objectName);
		values.put("type", type);
		values.put("text", text);
		values.put("timestamp", Utilities.getTimeStamp());

		long pos = UtilDataBase.getInstance().insert(UtilDataBase.TABLE_ID_EVENTS, values);
		Utilities.outLog(TAG, "addEvent " + type + ":" + objectName + " at " + pos);
		return pos;
	}

	/**
	 * @return the names of the pending events, oldest first; empty when they cannot be read
	 *         (never null).
	 */
	public ArrayList<String> getEventList() {

		ArrayList<String> events = new ArrayList<String>();
		try {
			Cursor cursor = UtilDataBase.getInstance().getCursor(
					UtilDataBase.TABLE_ID_EVENTS, new String[] { "name" });
			if (cursor.moveToFirst()) {
				do {
					events.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			// The database is closed once the session has ended.
			e.printStackTrace();
		}
		return events;
	}

	/**
	 * Sends every pending event in one request to events.php and deletes the sent ones when the
	 * reply holds "OK". Events added meanwhile stay pending for the next call.
	 * 
	 * Params: "header", a JSON object {"app_id","device_id","user_id","gmt_zone","lat","lon",
	 * "events" (number of events)}, and "events", a JSON array that starts with the number of
	 * fields per event and their names, followed by the values of each event in that order:
	 * [5,"timestamp","object_id","type","name","text",ts1,objId1,"text","name1","text1",ts2,...].
	 * 
	 * @return the reply of the server ("NOK" or "" when it failed).
	 */
	public String sendEventToServerOptimized() {

		ArrayList<String> rowIds = new ArrayList<String>();
		JSONArray jsEvents = new JSONArray();
		jsEvents.put(EVENT_FIELDS.length);
		for (String field : EVENT_FIELDS) {
			jsEvents.put(field);
		}

		try {
			Cursor cursor = UtilDataBase.getInstance().getCursor(UtilDataBase.TABLE_ID_EVENTS, null);
			if (cursor.moveToFirst()) {
				do {
					rowIds.add(cursor.getString(cursor.getColumnIndex("_id")));
					jsEvents.put(cursor.getLong(cursor.getColumnIndex("timestamp")));
					jsEvents.put(cursor.getLong(cursor.getColumnIndex("object_id")));
					jsEvents.put(cursor.getString(cursor.getColumnIndex("type")));
					jsEvents.put(cursor.getString(cursor.getColumnIndex("name")));
					jsEvents.put(cursor.getString(cursor.getColumnIndex("text")));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "NOK";
		}

		if (rowIds.size() == 0) {
			return "No events";
		}

		JSONObject header = new JSONObject();
		try {
			header.put("app_id", Sets.getAppId());
			header.put("device_id", Sets.getDeviceId());
			header.put("user_id", Sets.getUserId());
			header.put("gmt_zone", Utilities.getTimeZoneOffset());
			header.put("lat", Float.valueOf(Sets.getLocLatt()));
			header.put("lon", Float.valueOf(Sets.getLocLong()));
			header.put("events", rowIds.size());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.v(TAG, "Header: " + header.toString());
		Log.v(TAG, "Events: " + jsEvents.toString());

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("header", header.toString()));
		nameValuePairs.add(new BasicNameValuePair("events", jsEvents.toString()));

		String res = UtilComms.httpPostData(UtilComms.SEND_EVENTS, nameValuePairs);

		if (res.contains("\"OK\"")) {
			try {
				UtilDataBase.getInstance().delete(UtilDataBase.TABLE_ID_EVENTS,
						rowIds.toArray(new String[rowIds.size()]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
}
