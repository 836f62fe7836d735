/*
 * Static helpers for the SDK: epoch seconds and a GMT offset string, flag-controlled console and
 * log output, URL encoding, 11-digit numeric ids made at random or from a string, the Wi-Fi MAC
 * address, reflective lookup of R resource ids, and a notification that reopens the app. outLog
 * writes nothing until setLogStatus(true) is called, because _LOG starts false. The comms and
 * database classes log through outLog.
 */
package com.vellator.sdks.refs.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.vellator.sdks.refs.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * General utilities.
 */
public class Utilities {

	private static final String TAG = "REFS_UTILITIES";

	/* Debug and log flags */
	private static final boolean _DEBUG = false;		// If true, strings are printed in console
	/**
	 * The only runtime switch: setLogStatus changes it, and outLog checks it on every call.
	 */
	private static boolean _LOG = false;				// If true, error message are written in system log 

	// User ID constants
	private static long LIM_MIN_USER = 10000000000L;	// 11 digits (max)
	/**
	 * Evaluates to 89999999999.
	 */
	private static long LIM_MAX_USER = LIM_MIN_USER * 9 - 1;
	private static int MIN_MAC_LENGTH = 12;				// Mac address characters cuantity


	/**
	 * getTimeInMillis is in UTC, so the time zone passed to Calendar does not change the result;
	 * only the division to seconds does.
	 */
	public static long getTimeStamp() {

		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		long timestamp = cal.getTimeInMillis() / 1000;

		return timestamp;
	}

	public static String getTimeZoneOffset() {

		TimeZone tz = TimeZone.getDefault();
		// The offset in minutes at the current instant, with daylight saving included. Example:
		// -90 gives -90/60 = -1 and (-1 * -90) % 60 = 30, so the string is "GMT-01:30"; +330 gives
		// "GMT+05:30".
		int lOffset = tz.getOffset(new Timestamp(Calendar.getInstance(TimeZone.getDefault()).getTime().getTime()).getTime()) / (60 * 1000);
		int sign = 1;
		if (lOffset < 0) {
			sign = -1;
		}
		String sDesplazamiento = String.format("GMT%1$+03d:%2$02d", (lOffset/60), (sign * lOffset) % 60);
		outLog(TAG, "Offset of this time zone is " + sDesplazamiento);

		return sDesplazamiento;
	}

	public static void outPrint(String cadena){

		if(_DEBUG){

			System.out.println(cadena);
		}
	}

	public static void outLog(String TAG, String cadena){

		if(_LOG){

			Log.d(TAG,cadena);
		}
	}

	/**
	 * An instance method, unlike the others; it returns null when UTF-8 encoding raises
	 * UnsupportedEncodingException.
	 */
	public String encodeObject(String jObj){

		String jObjEnc = null;

		try {
			jObjEnc = URLEncoder.encode(jObj, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return jObjEnc;
	}

	/**
	 * Math.random()*89999999999 rounds to a value from 0 to 89999999999. Adding 10000000000 gives
	 * a result from 10000000000 to 99999999999, which always has 11 digits.
	 */
	public static long getRandomId() {

		return (Math.round(Math.random()*LIM_MAX_USER) + LIM_MIN_USER);
	}

	/**
	 * h follows String.hashCode's formula with int overflow, and comprob is the sum of the chars.
	 * For "ab": h = 31*97+98 = 3105, comprob = 195, 195%9+1 = 7, so the result is 7*10000000000 +
	 * 3105 = 70000003105. The leading digit 1 to 9 comes from comprob.
	 */
	public static long getHashCode(String strKey) {

		int h = 0;
		int comprob = 0;

		// Prepare hash code
		for (int i = 0; i < strKey.length(); i++) {

			h = 31 * h + strKey.charAt(i);
			comprob += strKey.charAt(i);
		}

		// To uniquely identify every kind of id (first digit)
		comprob = (comprob % 9) + 1;

		return (Math.abs(h) + comprob * LIM_MIN_USER);
	}
	
	/**
	 * Returns the upper-cased MAC, or null when it is shorter than 12 characters or when any step
	 * throws, such as a null address.
	 */
	public static String getMac(Context ctx) {

		try {

			WifiManager wifiMan = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			String macAddr = wifiInf.getMacAddress();

			String mac = macAddr.toUpperCase();
			return (mac.length() >= MIN_MAC_LENGTH) ? mac : null;
		}

		catch (Exception e) {return null;}
	}

	public static void setLogStatus(boolean _status){

		_LOG = _status;
	}

	/**
	 * Loads packagename.R, finds the nested class whose name after '$' equals classname, for
	 * example "drawable", and reads the static int field called name. It returns 0 when no class
	 * matches or when one of the caught exceptions is thrown.
	 */
	public static int getResourceIdByName(String packagename, String classname, String name) {

		Class<?> r;
		int id = 0;

		try {
			Class<?> desireClass = null;
			r = Class.forName(packagename+".R");
			Class<?>[] classes = r.getClasses();
			for(int i = 0; i < classes.length; i++) {

				// Nested class names look like pkg.R$drawable, so index 1 is the part after '$'.
				if(classes[i].getName().split("\\$")[1].equals(classname)) {

					desireClass = classes[i];
					break;
				}
			}

			if(desireClass != null) {

				id = desireClass.getField(name).getInt(desireClass);
			}

		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (SecurityException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (NoSuchFieldException e) {

			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Posts under id wid, so a later call with the same wid replaces the shown notification.
	 */
	public static void mostrarNotificacion(String claimPush, String window_name, Context ctx, int wid) {

		// Define command properties
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Bitmap iconBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon);

		// Build notification style
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
		.setWhen(System.currentTimeMillis())
		.setSmallIcon(R.drawable.smallicon)
		.setContentTitle(claimPush)
		.setLargeIcon(iconBitmap)
		.setContentText(window_name)
		.setSound(soundUri)
		.setAutoCancel(true);

		// Define behavior
		Intent resultIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getApplicationContext().getPackageName());
		// PendingIntent matching compares data but not extras, so putting wid in the data keeps
		// notifications that share request code 0 from reusing each other's extras.
		resultIntent.setData(Uri.parse(String.valueOf(wid)));
		resultIntent.putExtra("notifId", String.valueOf(wid));
		PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, 0, resultIntent, 0);
		mBuilder.setContentIntent(resultPendingIntent);

		// Show notification
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(wid, mBuilder.build());
	}

}
