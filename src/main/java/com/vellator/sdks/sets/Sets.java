package com.vellator.sdks.sets;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.vellator.sdks.sets.listeners.OnUpdateObjectsListener;

/**
 * This class holds the static state of the Sets session: app, user and device ids, location, the
 * objects list, and the tracking of events on those objects.
 */
public class Sets {

	private static final String TAG = "SETS";

	private static final String PREFS_SETS = "persistentDataSets";
	private static final String K_DVCE = "DEVICE";
	private static final String K_USER = "USER";
	private static final String K_TESTING = "testing";

	private static Context ctx = null;
	private static long appId = 0;
	private static volatile long userId = 0;
	private static volatile long deviceId = 0;
	private static volatile float locLatt = 0;
	private static volatile float locLong = 0;

	/**
	 * Loaded from the database by the first one that needs it (the start task or a tracked event).
	 */
	private static ObjectList objectList = null;
	private static OnUpdateObjectsListener onUpdateObjectsListener = null;

	/**
	 * Starts the session. Must be called on the main thread: SetsFIFO binds its Handler to the
	 * thread that loads it. The objects list is updated in the background; when that ends, on the
	 * main thread, customClass.customAction() is called and then the objects listener.
	 * 
	 * @param appID
	 *            the app id.
	 * @param useLocation
	 *            take the last known location (needs ACCESS_FINE_LOCATION).
	 * @param context
	 *            the context kept by Sets.
	 * @param testing
	 *            1 for a testing session.
	 * @param customClass
	 *            called back when the session has started; may be null.
	 */
	public static void startSession(long appID, boolean useLocation, Context context,
			int testing, final CustomizableClass customClass) {

		ctx = context;
		appId = appID;

		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_SETS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putBoolean(K_TESTING, testing == 1);

		UtilDataBase.setup(ctx);
		ObjectList.setUpObjectList(ctx);
		ObjStore.SetParams(appId);
		UtilComms.setServer();
		SetsFIFO.startFIFO();

		// The ids are taken once and kept in preferences.
		long device = prefs.getLong(K_DVCE, 0);
		if (device == 0) {
			device = Utilities.getHashCode(Utilities.getMac(ctx));
			prefsEdit.putLong(K_DVCE, device);
		}
		long user = prefs.getLong(K_USER, 0);
		if (user == 0) {
			user = Utilities.getRandomId();
			prefsEdit.putLong(K_USER, user);
		}
		// Committed before the background task, which reads DEVICE.
		prefsEdit.commit();
		deviceId = device;
		userId = user;

		Utilities.outLog(TAG, "startSession: user " + userId + " device " + deviceId);

		if (useLocation
				&& ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
			takeLastLocation();
		}

		synchronized (Sets.class) {
			objectList = null;
		}

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				ObjectList list = getObjectList();
				String res = list.updateFromHost(appId, ctx);
				Log.v(TAG, "Objects update: " + res);
				list.uploadToHost(appId);
				return res;
			}

			@Override
			protected void onPostExecute(String result) {

				if (customClass != null) {
					customClass.customAction();
				}
				if (onUpdateObjectsListener != null) {
					onUpdateObjectsListener.onUpdateObjectsListener();
				}
			}
		}.execute();
	}

	/**
	 * Keeps the most recent of the last known locations of the enabled providers.
	 */
	private static void takeLastLocation() {

		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		for (String provider : locationManager.getProviders(true)) {
			Location loc = locationManager.getLastKnownLocation(provider);
			if (loc != null && (last == null || loc.getTime() > last.getTime())) {
				last = loc;
			}
		}
		if (last != null) {
			locLatt = (float) last.getLatitude();
			locLong = (float) last.getLongitude();
		}
		Utilities.outLog(TAG, "Location: " + locLatt + " / " + locLong);
	}

	private static synchronized ObjectList getObjectList() {

		if (objectList == null) {
			objectList = new ObjectList(true);
		}
		return objectList;
	}

	public static void resumeSession(Context context) {

		ctx = context;
		// Sends the events left pending.
		SetsFIFO.beginFIFO();
	}

	public static void stopSession(Context context) {

		ctx = context;
		SetsFIFO.beginFIFO();
	}

	/**
	 * Closes the database. The user id goes back to 0 until the next startSession, which opens the
	 * database again (Refs starts Sets again when it reads 0).
	 */
	public static void endSession() {

		UtilDataBase.getInstance().close();
		userId = 0;
	}

	public static long getUserId() {
		return userId;
	}

	public static long getDeviceId() {
		return deviceId;
	}

	static long getAppId() {
		return appId;
	}

	public static float getLocLatt() {
		return locLatt;
	}

	public static float getLocLong() {
		return locLong;
	}

	public static void setOnUpdateObjectsListener(OnUpdateObjectsListener listener) {
		onUpdateObjectsListener = listener;
	}

	/**
	 * @return whether the kept context has a connected active network.
	 */
	public static boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Tracks a text event on an object, adding the object to the list if new. The event is kept
	 * only when the object has text tracking enabled.
	 */
	public static void trackEventText(String objectName, String text, String objDefinition) {

		ObjectList list = getObjectList();
		long objId = list.add(objectName, objDefinition);

		if (list.checkText(objectName)) {
			EventHandler.getInstance().addEvent(objId, objectName, EventHandler.TYPE_TEXT, text);
			sendEvent(objectName);
		}
	}

	/**
	 * Tracks a click on an object, adding the object to the list if new. The event is kept only
	 * when the object has click tracking enabled.
	 * 
	 * @param view
	 *            the clicked view; may be null.
	 */
	public static void trackEventClck(View view, String objectName) {

		ObjectList list = getObjectList();
		long objId = list.add(objectName, objectName);

		if (list.checkClck(objectName)) {
			EventHandler.getInstance().addEvent(objId, objectName, EventHandler.TYPE_CLCK, "");
			sendEvent(objectName);
		}
	}

	/**
	 * SetsFIFO keeps its state on the main thread, so events tracked from another thread (the
	 * page's JavaScript bridge) are handed to it there.
	 */
	private static void sendEvent(final String objectName) {

		if (Looper.myLooper() == Looper.getMainLooper()) {
			SetsFIFO.addEvent(objectName);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					SetsFIFO.addEvent(objectName);
				}
			});
		}
	}
}
