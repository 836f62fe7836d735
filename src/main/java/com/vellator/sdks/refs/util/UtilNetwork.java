package com.vellator.sdks.refs.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state utilities.
 */
public class UtilNetwork {

	/**
	 * Checks the active connection, as Android reports it.
	 * @param context	the android context about the application.
	 * @return			true if there is an active network and it is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {

		NetworkInfo activeNetwork = getActiveNetworkInfo(context);

		return (activeNetwork != null && activeNetwork.isConnected());
	}

	/**
	 * Gets the type of the active connection.
	 * @param context	the android context about the application.
	 * @return			"WIFI", "MOBILE", "ETHERNET", the type name of any other active network, or "NONE" without one.
	 */
	public static String getConnectionType(Context context) {

		NetworkInfo activeNetwork = getActiveNetworkInfo(context);

		if (activeNetwork == null) {

			return "NONE";
		}

		switch (activeNetwork.getType()) {

			case ConnectivityManager.TYPE_WIFI:
				return "WIFI";
			case ConnectivityManager.TYPE_MOBILE:
				return "MOBILE";
			case ConnectivityManager.TYPE_ETHERNET:
				return "ETHERNET";
			default:
				return activeNetwork.getTypeName();
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		return connManager.getActiveNetworkInfo();
	}
}
