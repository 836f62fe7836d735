/*
 * Shows and logs telephony and network readings for the device. onCreate first calls
 * displayTelephonyInfo, which reads the GSM cell, SIM, operator and neighbouring-cell values and
 * replaces the content view with one TextView that lists them. It then builds a string of decimal
 * hashes from the subscriber id and the Wi-Fi MAC. trackTelephony reads the same values into
 * instance fields and logs the ones that are not identifiers. getHashCode and getMac are static
 * helpers that depend only on their arguments.
 */
package com.vellator.sdks.sets;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.TextView;

import java.util.List;

public class InfoActivity extends Activity {
	private static final int INFO_DEVICE_INFO_INDEX = 0;
	/**
	 * Only trackTelephony writes these fields; displayTelephonyInfo declares locals with the same
	 * names, which shadow them.
	 */
	int cellid, lac;	
	String deviceid, phonenumber, softwareversion, operatorname, simcountrycode, simoperator, simserialno, subscriberid;
	List<NeighboringCellInfo> cellinfo;
	/**
	 * getMac returns null for any MAC string shorter than this many characters.
	 */
	private static final int MIN_MAC_LENGTH = 12;
	/**
	 * Multiplier that getHashCode applies to its 1 to 9 check value, placing that value above the
	 * ten digits an int's absolute value can fill.
	 */
	private static long LIM_MIN_USER = 10000000000L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// This runs before the hashing below, so the screen shows the telephony listing whatever
		// the hashing produces.
		displayTelephonyInfo();
		
		// Builds the subscriber-id hash followed directly by the MAC hash, with no separator. A
		// null subscriber id adds nothing, and a null MAC adds the error text instead.
		String deviceInfoStr = "";
		String deviceId = tm.getSubscriberId();
		if (deviceId != null) {
			long hash=Utilities.getHashCode(deviceId);
			deviceInfoStr = deviceInfoStr+hash;
		} 
		
		String deviceIdMac = Utilities.getMac(this);
		if (deviceIdMac != null) {
			long hash=Utilities.getHashCode(deviceIdMac);
			deviceInfoStr = deviceInfoStr+hash;
		} 
		else 
		{
			deviceInfoStr = deviceInfoStr
					+ "Error: MAC not found";
		}
	}
	
	/**
	 * Computes a 31-multiplier polynomial hash in a 32-bit int, which wraps on overflow, plus a
	 * check value of (sum of chars mod 9) + 1. Example "ab": hash = 97*31 + 98 = 3105, char sum
	 * 195, 195 % 9 = 6, so the check value is 7 and the result is 3105 + 7 * 10000000000 =
	 * 70000003105.
	 */
	public static long getHashCode(String str)
	{
		int hash = 0;
		int m_primo = 31;
    	for(int i = 0; i < str.length(); i++)
    	{ 
    		hash = hash * m_primo + str.charAt(i);
    	}
    	int addionalCode = 0;
    	for(int i = 0; i < str.length(); i++)
    	{ 
    		addionalCode = addionalCode + str.charAt(i);
    	}
    	addionalCode = (addionalCode % 9) + 1;
    	//crear variable resto y sumar a hash 10.000.000.000 * variable resto para garantizar nro positivos
    	
    	return Math.abs(hash)+addionalCode*LIM_MIN_USER;
	}

	/**
	 * Any exception, such as a null MAC string failing at toUpperCase, is caught and turned into
	 * null, so callers only need to check for null. The MAC is returned upper-cased.
	 */
	public static String getMac(Context ctx) {
		try {
			WifiManager wifiMan = (WifiManager) ctx
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			String macAddr = wifiInf.getMacAddress();
			String mac = macAddr.toUpperCase();
			if (mac.length() >= MIN_MAC_LENGTH) {
				return mac;
			} else {
				return null;
			}

		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Looks the id up in the current content view.
	 */
	private void setTextViewText(int id, String text) {
		TextView textview = (TextView) findViewById(id);
		textview.setText(text);
	}
	
	/**
	 * The prefix test is case-sensitive. Manufacturer "samsung" with model "SM-G" gives "Samsung
	 * SM-G", while model "samsung X" starts with it and gives "Samsung X" without repeating the
	 * manufacturer.
	 */
	public String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } 
		  else 
		  {
		    return capitalize(manufacturer) + " " + model;
		  }
		} 
		 
	/**
	 * Null or empty input gives "". Only the first character is changed; the rest keeps its case.
	 */
	private String capitalize(String s) {
		  if (s == null || s.length() == 0) {
		    return "";
		  }
		  char first = s.charAt(0);
		  if (Character.isUpperCase(first)) {
		    return s;
		  } else {
		    return Character.toUpperCase(first) + s.substring(1);
		  }
		} 
		  
		private void displayTelephonyInfo() {			
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					
			// Only a GSM network gives a cell id and LAC; other networks leave them out.
			CellLocation cellLocation = tm.getCellLocation();
			GsmCellLocation loc = cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : null;
			String deviceInfoStr = "";
			if(loc != null)
			{
				int cellid = loc.getCid();
				int lac = loc.getLac(); 

				deviceInfoStr = deviceInfoStr + "CellID: " + cellid + "\n";
				deviceInfoStr = deviceInfoStr + "LAC: " + lac + "\n";
			}
			
			getDeviceName();
			String deviceid = tm.getDeviceId();
			String phonenumber = tm.getLine1Number();
			String softwareversion = tm.getDeviceSoftwareVersion();
			String operatorname = tm.getNetworkOperatorName();
			String simcountrycode = tm.getSimCountryIso();
			String simoperator = tm.getSimOperatorName();
			String simserialno = tm.getSimSerialNumber();
			String subscriberid = tm.getSubscriberId();
			// Any value that returns null is appended as the text "null" by string concatenation.
			deviceInfoStr = deviceInfoStr
					+ "Device ID: " + deviceid + "\n";
			deviceInfoStr = deviceInfoStr
					+ "Phone Number: " + phonenumber + "\n";
			deviceInfoStr = deviceInfoStr
					+ "Software Version: " + softwareversion + "\n";
			deviceInfoStr = deviceInfoStr
					+ "Operator Name: " + operatorname + "\n";
			deviceInfoStr = deviceInfoStr
					+ "SIM Country Code: " + simcountrycode + "\n";
			deviceInfoStr = deviceInfoStr
					+ "SIM Operator: " + simoperator + "\n";
			deviceInfoStr = deviceInfoStr
					+ "SIM Serial No.: " + simserialno + "\n";
			deviceInfoStr = deviceInfoStr
					+ "Subscriber ID: " + subscriberid + "\n";
			List<NeighboringCellInfo> cellinfo = tm.getNeighboringCellInfo();
			// Each neighbouring cell adds one tab-indented line with its cell id and RSSI. A null
			// list adds nothing.
			if(cellinfo != null)
			{
				for (NeighboringCellInfo cell : cellinfo) 
				{
					deviceInfoStr = deviceInfoStr
							+ "\tCellID: " + cell.getCid()
							+ ", RSSI: " + cell.getRssi() + "\n";
				}
			}
			// setContentView replaces whatever layout the activity had with this single TextView.
			TextView textview = new TextView(this);
			textview.setText(deviceInfoStr);
			setContentView(textview);
		}
		
		/**
		 * Stores the readings in fields and logs at info level those that do not identify the
		 * device or its subscriber.
		 */
		public void trackTelephony() {
			// Logged at verbose level, while the readings below are logged at info level.
			Log.v("SETS: Tracking info", "Método trackTelephony instanciado");
			
			String deviceInfoStr = "";
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					
			CellLocation cellLocation = tm.getCellLocation();
			GsmCellLocation loc = cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : null;
			// With no GSM cell location, cellid and lac keep their previous values, or 0 before the
			// first call.
			if(loc != null)
			{
				cellid = loc.getCid();
				lac = loc.getLac();
			}
			
			// Every call overwrites these fields, including with null when a reading is
			// unavailable.
			deviceid = tm.getDeviceId();
			phonenumber = tm.getLine1Number();
			softwareversion = tm.getDeviceSoftwareVersion();
			operatorname = tm.getNetworkOperatorName();
			simcountrycode = tm.getSimCountryIso();
			simoperator = tm.getSimOperatorName();
			simserialno = tm.getSimSerialNumber();
			subscriberid = tm.getSubscriberId();	
			cellinfo = tm.getNeighboringCellInfo();
			if (cellinfo != null) {
				for (NeighboringCellInfo cell : cellinfo) {
					// deviceInfoStr starts empty on each call, so it holds only this call's
					// neighbouring cells.
					deviceInfoStr = deviceInfoStr + "\tCellID: " + cell.getCid()
							+ ", RSSI: " + cell.getRssi() + "\n";
				}
			}
			
			Log.i("SETS: Tracking info", "CellID: " + cellid); 
			Log.i("SETS: Tracking info", "LAC: " + lac); 
			Log.i("SETS: Tracking info", "Software Version: " + softwareversion);
			Log.i("SETS: Tracking info", "Operator Name: " + operatorname);
			Log.i("SETS: Tracking info", "SIM Country Code: " + simcountrycode);
			Log.i("SETS: Tracking info", "SIM Operator: " + simoperator);
			Log.i("SETS: Tracking info", "Cell Info: " + deviceInfoStr);
			
			}
}
