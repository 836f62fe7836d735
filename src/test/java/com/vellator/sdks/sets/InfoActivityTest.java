/*
 * Opens InfoActivity on a shadow TelephonyManager with a set device id and checks the text it
 * shows. It then switches the cell location to GSM, calls trackTelephony and checks the cell id,
 * LAC and device id it stores. It also checks that no "SETS: Tracking info" log line contains the
 * device id.
 */
package com.vellator.sdks.sets;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellator.sdks.refs.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoActivityTest extends AppTestBase {

	// InfoActivity opens on a CDMA network and shows the device details; tracking logs no device id.
	@Test
	public void opensAndReadsTheDeviceDetails() {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setDeviceId("356938035643809");
		// A CDMA cell location is set before the activity is built, so the activity starts with
		// it.
		tm.setCellLocation(new CdmaCellLocation());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertFalse(info.isFinishing());
		// The details are read from the first child of the content view, which must be a TextView.
		TextView shown = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shown.getText().toString().contains("Device ID: 356938035643809\n"));

		// setLacAndCid(12, 345) should come back as lac 12 and cellid 345 after trackTelephony.
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(12, 345);
		tm.setCellLocation(cell);
		info.trackTelephony();
		assertEquals(345, info.cellid);
		assertEquals(12, info.lac);
		assertEquals("356938035643809", info.deviceid);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SETS: Tracking info")) {
			assertFalse(item.msg, item.msg.contains("356938035643809"));
		}
	}
}
