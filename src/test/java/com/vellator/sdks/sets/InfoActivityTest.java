package com.vellator.sdks.sets;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.vellator.sdks.refs.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class InfoActivityTest extends AppTestBase {

	// Job 20: InfoActivity opens without a cell location and reads the device details.
	@Test
	public void opensAndReadsTheDeviceDetails() {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setDeviceId("356938035643809");
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertFalse(info.isFinishing());

		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(12, 345);
		tm.setCellLocation(cell);
		info.trackTelephony();
		assertEquals(345, info.cellid);
		assertEquals(12, info.lac);
		assertEquals("356938035643809", info.deviceid);
	}
}
