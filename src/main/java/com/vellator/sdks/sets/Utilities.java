/*
 * Static helpers for an SDK: epoch-second timestamps, a GMT offset string, debug logging behind
 * flags, URL encoding, 11-digit numeric ids made either at random or from a string hash, a device
 * MAC lookup that picks its method by Android version, and a check for two runtime permissions.
 * Both id helpers build on LIM_MIN_USER, so both kinds of id start at 10,000,000,000. No shown
 * method changes a field, so the helpers can be called in any order.
 */
package com.vellator.sdks.sets;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Utilities {
    private static final boolean _DEBUG = false;

    private static final boolean _LOG = false;

    private static final String TAG = "SETS_UTILITIES";

    /**
     * 10E9 is 10,000,000,000, the smallest id getRandomId returns and the unit that getHashCode
     * multiplies by its 1 to 9 digit.
     */
    private static long LIM_MIN_USER = (long) 10E9;

    private static long LIM_MAX_USER = (long) 90E9 - 1;

    private static int MIN_MAC_LENGTH = 12;

    public static long getTimeStamp() {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());

        // Epoch milliseconds do not depend on the time zone, and dividing by 1000 truncates to
        // whole seconds.
        long timestamp = (cal.getTimeInMillis()) / 1000;

        return timestamp;
    }

    public static String getTimeZoneOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is in minutes at the current instant, so daylight saving is included.
        int timeZoneOffset = timeZone.getOffset(new Timestamp(Calendar.getInstance(TimeZone.getDefault()).getTime().getTime()).getTime()) / (60 * 1000);
        int sym = 1;
        if(timeZoneOffset<0)
            sym = -1;
        // Hours divide with truncation and minutes use the absolute value: -330 gives -5 and 30,
        // so GMT-05:30, while 60 gives GMT+01:00.
        String utcOffset = String.format("GMT%1$+03d:%2$02d", timeZoneOffset / 60, (sym*timeZoneOffset) % 60);
        outLog(TAG, "Offset of this time zone is " + utcOffset);

        return utcOffset;
    }

    public static void outPrint(String logMessage) {
        if (_DEBUG)
            Log.d(TAG, logMessage);
    }

    /**
     * logTag is not used; the message goes to outPrint under TAG, and with _LOG and _DEBUG both
     * false nothing is written.
     */
    public static void outLog(String logTag, String logMessage) {
        if (_LOG) {
            outPrint(logMessage);
        }
    }

    public Utilities() {

    }

    public String encodeObject(String object) {

        String encodedObject = null;

        try {

            // Form encoding turns spaces into +; null is returned only if UTF-8 is reported
            // unsupported.
            encodedObject = URLEncoder.encode(object, "UTF-8");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();

        }

        return encodedObject;

    }

    public static long getRandomId() {

        // Math.random is in [0,1), so the rounded part is 0 to 89,999,999,999 and the id falls in
        // 10,000,000,000 to 99,999,999,999.
        long newid = Math.round(Math.random() * LIM_MAX_USER) + LIM_MIN_USER;

        return newid;

    }

    public static long getHashCode(String inString) {

        // int arithmetic: the hash wraps around on overflow
        int hash = 0;

        int multCode = 0;

        for (int i=0; i<inString.length(); i++) {

            // This is the same polynomial as String.hashCode: for "ab", 31*97+98 = 3105.
            hash = 31 * hash + inString.charAt(i);
            // This is a plain character sum: "ab" gives 195.
            multCode += inString.charAt(i);

        }

        // 195 % 9 = 6, plus one gives 7, so the value lies in 1 to 9; an empty string gives 1.
        multCode = (multCode % 9) + 1;

        long result = Math.abs(hash);

        // For "ab": 3105 + 7*10,000,000,000 = 70,000,003,105; abs(hash) is at most 2,147,483,647,
        // so multCode becomes the leading digit.
        result += multCode * LIM_MIN_USER;

        return result;

    }

    /**
     * Before Lollipop this returns null when the MAC is missing, is shorter than 12 characters, or
     * any step throws; from Lollipop on it defers to getMac6, which never returns null.
     */
    public static String getMac(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            return getMac6();

        } else {
            String macStr = null;

            try {

                WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                String mac = wifiInf.getMacAddress();
                macStr = mac.toUpperCase();

                if (macStr.length() >= MIN_MAC_LENGTH) {
                    return macStr;
                }

            } catch (Exception e) {

            }

            return null;
        }
    }

    /********************************************************************************
     * Gets the MAC Address of the wlan0 interface, or a placeholder address
     * when that interface is not found.
     ********************************************************************************/
    private static String getMac6() {
        try {
            List<NetworkInterface> interfaces =
                    Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        // A wlan0 with no hardware address yields an empty string rather than the
                        // placeholder.
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte prints as two uppercase hex digits, and a negative byte prints
                        // as its unsigned value, so {0x1A, 0xFF} builds 1A:FF: before the trailing
                        // colon is removed.
                        res1.append(String.format("%02X:", b));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
        }
        // This is reached when no wlan0 exists or enumeration throws.
        return "02:00:00:00:00:00";
    }

    public static boolean checkPermissions(Context ctx) {
        // The null check short-circuits before checkSelfPermission, and both permissions must be
        // granted for true.
        return (ctx != null &&
                ContextCompat.checkSelfPermission(ctx,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(ctx,
                        Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED);
    }

}
