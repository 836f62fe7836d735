/*
 * Checks the push side of Refs against the test server. It covers the registration token sent to
 * set_client.php with the Sets user and device ids, push broadcasts handled by PushReceiver, and
 * the position sent by updateGeoNotification. The server's client() and position() hold the
 * parameters of the request received, and stay null until it arrives, so each test waits on them.
 */
package com.vellator.sdks.refs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.vellator.sdks.sets.Sets;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

	// App start -> GCMRegistrar -> registration broadcast -> PushReceiver -> set_client.php with user, device, token.
	@Test
	public void startSendsPushTokenToRefsServer() throws Exception {
		startApp();
		// Registration and the set_client request happen asynchronously after startApp, so the
		// test polls.
		assertTrue(waitFor(30, () -> server.client() != null));
		Map<String, String> client = server.client();
		assertEquals(String.valueOf(Sets.getUserId()), client.get("user_id"));
		assertEquals(String.valueOf(Sets.getDeviceId()), client.get("device_id"));
		// A non-empty token keeps the equality below from passing with no token at all.
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
		assertEquals(GCMRegistrar.getRegistrationId(app), client.get("token"));
	}

	// A push refetches the elements; without notifId nothing is shown, with one a notification whose tap carries it.
	@Test
	public void pushMessageRefetchesElementsAndNotifies() throws Exception {
		startApp();
		server.putElement("{\"id\":103,\"name\":\"Nueva\",\"type\":\"wndw\",\"status\":\"A\",\"start\":1700000000,"
				+ "\"end\":4102444800,\"params\":{\"wndw_nid\":7003}}");
		// A push with no extras only triggers a refetch, which stores element 103 from the server
		// without showing anything.
		app.sendBroadcast(push());
		assertTrue(waitFor(30, () -> Refs.dbHandler.getElemByElemId(0, 103).getCount() == 1));
		assertEquals(0, notifications().size());

		// With notifId present, the push also posts a notification under that id, with title and
		// msg as its content.
		app.sendBroadcast(push().putExtra("notifId", "7003").putExtra("title", "Nueva").putExtra("msg", "Oferta nueva"));
		assertTrue(waitFor(10, () -> notifications().size() == 1));
		Notification n = notifications().getNotification(7003);
		assertEquals("Nueva", shadowOf(n).getContentTitle());
		assertEquals("7003", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notifId"));
	}

	// updateGeoNotification sends the device's last location and ids to set_client_geo.php.
	@Test
	public void updateGeoNotificationSendsLocation() throws Exception {
		// Set before the app starts, giving updateGeoNotification a last known GPS fix to send.
		setLastLocation(40.4, -3.7);
		startApp();

		Refs.updateGeoNotification();
		assertTrue(waitFor(30, () -> server.position() != null));
		Map<String, String> position = server.position();
		assertEquals("40.4", position.get("lat"));
		assertEquals("-3.7", position.get("lon"));
		assertEquals(String.valueOf(Sets.getUserId()), position.get("user_id"));
		assertEquals(String.valueOf(Sets.getDeviceId()), position.get("device_id"));
	}

	/** A push message as the push service broadcasts it to the app. */
	private Intent push() {
		// The package and category are both set to the app's package, as the push service targets
		// them, so the broadcast reaches PushReceiver.
		return new Intent(PushReceiver.ACTION_RECEIVE).setPackage(app.getPackageName()).addCategory(app.getPackageName());
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
