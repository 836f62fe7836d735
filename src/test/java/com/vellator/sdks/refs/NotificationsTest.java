/*
 * Checks that Refs.allowNotifications turns a stored ntfc element into a posted notification, then
 * removes that element and leaves the other stored elements.
 */
package com.vellator.sdks.refs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

import me.melnedor.sonae.elrosal.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestBase {

	// allowNotifications posts each stored ntfc element, opening the given class, and deletes its row.
	@Test
	public void allowNotificationsPostsNtfcElementsOnce() throws Exception {
		// Served before startApp, so the first fetch stores it next to the two seed elements. Its
		// ntfc_id of 7005 is the notification id looked up below.
		server.putElement("{\"id\":105,\"name\":\"Aviso\",\"type\":\"ntfc\",\"status\":\"A\",\"start\":1700000000,\"end\":4102444800,"
				+ "\"params\":{\"ntfc_time\":1700000000000,\"ntfc_title\":\"Rebajas\",\"ntfc_text\":\"Hoy 2x1\",\"ntfc_id\":7005}}");
		startApp();
		assertEquals(1, Refs.dbHandler.getElemByType(0, "ntfc").getCount());

		Refs.allowNotifications(MainActivity.class);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7005);
		// The platform refuses a notification without a small icon (NotificationManager.fixNotification).
		assertNotNull(n.getSmallIcon());
		assertEquals("Rebajas", shadowOf(n).getContentTitle());
		assertEquals("Hoy 2x1", shadowOf(n).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(0, Refs.dbHandler.getElemByType(0, "ntfc").getCount());
		// Only the ntfc row is gone; the two seed elements remain in table 0.
		assertEquals(2, Refs.dbHandler.getSize(0));
	}
}
