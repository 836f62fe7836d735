package com.vellator.sdks.sets;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the object definitions in memory keyed by name, mirrors them in the objects table and
 * records in shared preferences which inserted rows still have to be uploaded.
 */
public class ObjectList implements ObjectInterface {

	// --------------------------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------------------------
	private Hashtable<String, ObjStore> list = new Hashtable<String, ObjStore>();

	private static final String PREFS_SETS = "persistentDataSets";
	private static final int MODE_PRIVATE = Context.MODE_PRIVATE;
	private static final String K_NEW_OBJS = "NEW_OBJS";
	private static final String K_DVCE = "DEVICE";
	private static final String K_OBJ_VER = "OBJ_VER";

	/**
	 * Static and set only by setUpObjectList, which must run before add or uploadToHost since both
	 * read preferences through it.
	 */
	private static Context ctx = null;

	// --------------------------------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------------------------------
	public static void setUpObjectList(Context context) {
		ctx = context;
	}

	/**
	 * Returns the Hashtable with the objects. Use ObjectList.length() to get
	 * the size of the Objects Hashtable, or ObjectList.length() == 0 to detect
	 * if the list is empty.
	 */
	public Hashtable<String, ObjStore> getList() {
		return list;
	}

	public ObjectList() {
	}

	/**
	 * Optionally fills the list with the objects stored in the database.
	 */
	public ObjectList(boolean loadFromDataBase) {
		if (loadFromDataBase) {

			UtilDataBase uDB = UtilDataBase.getInstance();
			// Each row is keyed by its name, so if two rows share a name the later one read
			// replaces the earlier in the map.
			Cursor cursor = uDB.getCursor(UtilDataBase.TABLE_ID_OBJECTS, null);

			if (cursor.moveToFirst()) {
				do {
					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					ObjStore objFromDB = new ObjStore(values);
					list.put(objFromDB.getName(), objFromDB);
				} while (cursor.moveToNext());

			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Adds the object if not already present, stores it in the database and
	 * remembers its database position as pending upload.
	 */
	public synchronized long add(ObjStore object) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_SETS,
				MODE_PRIVATE);
		// NEW_OBJS holds database positions each followed by a comma; inserts at 4 and then 7 give
		// "4,7,".
		String newObjs = prefs.getString(K_NEW_OBJS, "");
		// A name already present is neither inserted nor queued again; the existing object's id is
		// returned instead.
		if (!list.containsKey(object.getName())) {
			list.put(object.getName(), object);

			UtilDataBase uDB = UtilDataBase.getInstance();
			long posDB = uDB.insert(UtilDataBase.TABLE_ID_OBJECTS,
					object.toContentValues());

			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putString(K_NEW_OBJS, newObjs + posDB + ",");
			prefsEdit.commit();
		}
		// Returns 0 when the name is not in the list.
		return getObjId(object.getName());
	}

	/**
	 * Same as add(ObjStore) but builds the object from name and definition; synchronized so
	 * concurrent adds do not both read and rewrite NEW_OBJS.
	 */
	public synchronized long add(String objectName, String objDefinition) {

		Utilities.outLog("SETS_OBJECTS", "add:" + objectName + " - "
				+ objDefinition);

		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_SETS,
				MODE_PRIVATE);
		String newObjs = prefs.getString(K_NEW_OBJS, "");

		if (!list.containsKey(objectName)) {

			Utilities.outLog("SETS_OBJECTS", "newObject:" + objectName);

			ObjStore object = new ObjStore(objectName, objDefinition);
			list.put(objectName, object);

			UtilDataBase uDB = UtilDataBase.getInstance();
			long posDB = uDB.insert(UtilDataBase.TABLE_ID_OBJECTS,
					object.toContentValues());

			Utilities.outLog("SETS_OBJECTS", "db inserted at:" + posDB);

			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putString(K_NEW_OBJS, newObjs + posDB + ",");
			prefsEdit.commit();
		}
		return getObjId(objectName);
	}

	public synchronized long add(String objectName, String objDefinition,
			int lookForNaviLaunch) {
		Utilities.outLog("SETS_OBJECTS", "add:" + objectName + " - "
				+ objDefinition);

		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_SETS,
				MODE_PRIVATE);
		String newObjs = prefs.getString(K_NEW_OBJS, "");
		if (!list.containsKey(objectName)) {

			Utilities.outLog("SETS_OBJECTS", "newObject:" + objectName);

			ObjStore object = new ObjStore(objectName, objDefinition,
					lookForNaviLaunch);
			list.put(objectName, object);

			UtilDataBase uDB = UtilDataBase.getInstance();
			long posDB = uDB.insert(UtilDataBase.TABLE_ID_OBJECTS,
					object.toContentValues());

			Utilities.outLog("SETS_OBJECTS", "db inserted at:" + posDB);

			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putString(K_NEW_OBJS, newObjs + posDB + ",");
			prefsEdit.commit();
		}
		return getObjId(objectName);
	}

	/** jsonEncodedObj es el JsonString del objeto. */
	public long add(String jsonEncodedObj) {
		return add(new ObjStore(jsonEncodedObj));
	}

	public long add(JSONObject jObj) {
		return add(new ObjStore(jObj));
	}

	/**
	 * Stores the object in the list, updating its database row if it existed
	 * or inserting it otherwise.
	 */
	public boolean replace(ObjStore object) {
		// Hashtable.put returns the previous value, so non-null means the name existed and its row
		// is updated rather than inserted. Replaced objects are not added to NEW_OBJS.
		if (list.put(object.getName(), object) != null) {
            UtilDataBase utilDB =UtilDataBase.getInstance();
            utilDB.update(UtilDataBase.TABLE_ID_OBJECTS, object.toContentValues());
		} else {
            UtilDataBase uDB = UtilDataBase.getInstance();
			uDB.insert(UtilDataBase.TABLE_ID_OBJECTS, object.toContentValues());
		}
		// Always returns true.
		return true;
	}

	public boolean replace(String jsonEncodedObj) {
		return replace(new ObjStore(jsonEncodedObj));
	}
	public boolean replace(JSONObject jObj) {
		return replace(new ObjStore(jObj));
	}

	/**
	 * Builds a JSONArray with every object of the list.
	 */
	public JSONArray getJsonArray() {

		JSONArray jArray = new JSONArray();
		// Hashtable enumeration order is unspecified, so the array order may differ between calls.
		// An element whose string form does not parse as JSON is left out.
		Enumeration<ObjStore> iterator = list.elements();

		while (iterator.hasMoreElements()) {
			try {
				jArray.put(new JSONObject(iterator.nextElement().toString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jArray;
	}

	public String getJsonArrayString() {
		return getJsonArray().toString();
	}

	/**
	 * getObjId per obtenir el ID de l'objecte amb un determinat nom.
	 * 
	 * @param objectName
	 * @return objectId. Retorna el identificador de l'objecte amb el nom 'objectName'. 
	 * Si el objecte no existeix, retorna un identficador = 0.
	 */
	public long getObjId(String objectName) {
		// 0 doubles as the "not found" id, so callers cannot tell an unknown name from an object
		// whose id is 0.
		long id = 0;
		if (list.containsKey(objectName))
			id = list.get(objectName).getObjectId();
		else
			System.out.println("ERR_ Devuelto un código 000000000");
		return id;
	}

	/**
	 * @return get the size of the Object list.
	 */
	public int length() {
		return list.size();
	}

	/**
	 * update local objects list given updated list on server
	 * 
	 * @param ctx
	 *            : send the context.
	 */
	public String updateFromHost(long app_id, Context ctx) {

		JSONArray jsonArrayH = null;

        // Reads preferences through the ctx parameter, while the add calls below use the static
        // context.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_SETS, MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();

		try {

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("app_id", String
					.valueOf(app_id)));
			nameValuePairs.add(new BasicNameValuePair("device_id", String
					.valueOf(prefs.getLong(K_DVCE, 0))));
			// Sends the date of the last applied list; 0 when none is stored yet.
			nameValuePairs.add(new BasicNameValuePair("obj_date", String
					.valueOf(prefs.getLong(K_OBJ_VER, 0))));
			nameValuePairs.add(new BasicNameValuePair("version", "5.0"));
			JSONObject jsonObj = UtilComms.httpGetJsonObj(
					UtilComms.GET_OBJECTS, nameValuePairs);

			if (jsonObj != null) {

				if (jsonObj.has("status")) { /* El Status no puede ser NOK: */
					// A NOK status returns the same text as a missing status.
					if (!jsonObj.getString("status").equalsIgnoreCase("NOK")) {

						Utilities.outLog("SETS", jsonObj.toString());

						if (jsonObj.has("response")) {
							String response = jsonObj.getString("response");

							if (response.equalsIgnoreCase("list_unchanged")) {
								return "List unchanged";

							} else if (response
									.equalsIgnoreCase("list_modified")
									&& jsonObj.has("content")) {
								jsonArrayH = jsonObj.getJSONArray("content");
								Log.v("Received: ", jsonArrayH.toString());
							} else if (response
									.equalsIgnoreCase("shutdown")) {
								return "Shutdown";
							} else {
								return "JSON fields format ERROR";
							}
						} else {
							return "JSON fields format ERROR";
						}

						int elementsFromHost = jsonArrayH.length();

						for (int i = 0; i < elementsFromHost; i++) {
							ObjStore objFromHost = null;
							ObjStore objFromList = null;
							try {
								// A bad element is skipped alone; the remaining elements are still
								// applied.
								objFromHost = new ObjStore(jsonArrayH
										.getJSONObject(i));
								Utilities.outLog("SETS", jsonArrayH
										.getJSONObject(i).toString());
								objFromList = list.get(objFromHost.getName());

								if (objFromList == null) {
									// Objects new from the host go through add, so they are also
									// queued in NEW_OBJS.
									add(objFromHost);
								} else if (!objFromList.isEqual(objFromHost)) {
									replace(objFromHost);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// The date is stored only after the content is applied, so a run that
						// fails earlier sends the old date next time.
						if (jsonObj.has("date")) {
							long lastCheck = jsonObj.getLong("date");
							prefsEdit.putLong(K_OBJ_VER, lastCheck);
							prefsEdit.commit();
						}
						return "List updated";
					} else {
						return "JSON status not found";
					}
				} else {
					return "JSON status not found";
				}
			} else {
				return "NullPointer error!";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "Error updating objects_list";
	}

	/**
	 * upload to host the objects created locally that are pending upload
	 * 
	 * @param app_id
	 */
	public void uploadToHost(long app_id) {

		Cursor cur = null;

        JSONArray jsArray = new JSONArray();

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_SETS, MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();

		String newObjs = prefs.getString(K_NEW_OBJS, "");
		if (!newObjs.equals("")) {
			Utilities.outLog("SETS_OBJECTS", "Hay objetos para enviar");
			// split drops the trailing empty entry, so "4,7," gives ["4", "7"].
			String[] objs = newObjs.split(",");
			for (int i = 0; i < objs.length; i++) {
                UtilDataBase uDB = UtilDataBase.getInstance();
				cur = uDB.getObjStore(UtilDataBase.TABLE_ID_OBJECTS,
						Integer.parseInt(objs[i]));

				// A queued position with no matching row is left out of the upload.
				if (cur.moveToFirst()) {
					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cur, values);
					ObjStore objToSend = new ObjStore(values);
					jsArray.put(objToSend.toJsonObject());

				}
				cur.close();
			}
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("app_id", String
					.valueOf(app_id)));
			nameValuePairs.add(new BasicNameValuePair("obj", jsArray
					.toString()));
			String res = UtilComms.httpPostData(UtilComms.SET_OBJECTS, nameValuePairs);
			// The queue is cleared only when the reply contains "OK" in quotes; otherwise every
			// queued position is sent again on the next call.
			if (res.contains("\"OK\"")) {
				prefsEdit.putString(K_NEW_OBJS, "");
				prefsEdit.commit();
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
	}

	/**
	 * upload object list to host
	 */
	public void uploadToHostForced() {

		// Posts one JSON object per line rather than a JSON array. The reply is ignored and
		// NEW_OBJS is left untouched.
		JSONArray jArray = getJsonArray();

		StringBuilder dataFromObjects = new StringBuilder();

		for (int i = 0; i < jArray.length(); i++) {
			try {
				dataFromObjects.append(jArray.get(i).toString() + "\n");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		UtilComms.httpPostData(UtilComms.SET_OBJECTS,
				dataFromObjects.toString());
	}

	/**
	 * Pre: El objecte existeix, s'ha revisat amb la funció containsKey o s'ha obtingut del llistat d'objectes.
	 * 
	 * @param objectName
	 *            name of the object whose CLICK_ENABLED property we check. Comprova si un objecte pel seu nom te activat l'enregistrament de clicks.
	 * @return check CLICK_ENABLED for the object
	 */
	public boolean checkClck(String objectName) {
		Utilities.outLog("SETS_OBJECTS",
				"checkClck:" + list.get(objectName).isClckEnab());
		return list.get(objectName).isClckEnab();
	}

	/**
	 * @param objectName
	 *            name of the object whose ECOM_ENABLED property we check.
	 * @return check ECOM_ENABLED for the object
	 */
	public boolean checkEcom(String objectName) {
		// Same precondition as checkClck: the name must be in the list, since list.get returns
		// null for unknown names.
		return list.get(objectName).isEcomEnab();
	}

	/**
	 * @param objectName
	 *            name of the object whose IMPRESSION property we check.
	 * @return check IMPR for the object
	 */
	public boolean checkImpr(String objectName) {
		Utilities.outLog("SETS_OBJECTS",
				"checkImpr:" + list.get(objectName).isImprEnab());
		return list.get(objectName).isImprEnab();
	}

	/**
	 * @param objectName
	 *            name of the object whose IS_TEXT property we check.
	 * @return check IS_TEXT_ENABLED for the object
	 */
	public boolean checkText(String objectName) {
		return list.get(objectName).isTextEnab();
	}

	/**
	 * @param objectName
	 *            name of the object whose IS_MDIA property we check.
	 * @return check MDIA for the object
	 * 
	 */
	public boolean checkMdia(String objectName) {
		return list.get(objectName).isMdiaEnab();
	}

	/**
	 * @param objectName
	 *            name of the object whose IS_NAVI property we check.
	 * @return check NAVI for the object
	 */
	public boolean checkNavi(String objectName) {
		return list.get(objectName).isNaviEnab();
	}

	/**
	 * @param objectName
	 *            name of the object whose navigation level we check.
	 * @return check NAVI level for the object
	 * 
	 */
	public int getNavi(String objectName) {
		// Same precondition as checkClck.
		return list.get(objectName).getNaviLevel();
	}
}
