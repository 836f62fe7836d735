package com.vellator.sdks.refs.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.vellator.sdks.refs.AppTestBase;
import com.vellator.sdks.refs.util.UtilDataBase;
import com.vellator.sdks.sets.Sets;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.RecordingLocationServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * instrumentedPackages lets Robolectric instrument the gms location classes so that the
 * RecordingLocationServices shadow applies to them.
 */
@Config(shadows = RecordingLocationServices.class, instrumentedPackages = "com.google.android.gms.location")
public class GeofenceTest extends AppTestBase {

	// Sets object 2 (more_info {"lat":40.4,"lon":-3.7}) is registered as entry fence "2" delivered to GeofenceReceiver;
	// a later objects update registers it once again, not twice.
	@Test
	public void objectWithLocationIsRegisteredAsFence() throws Exception {
		// The lists are static, so they keep what earlier tests recorded; clearing them makes
		// index 0 the first request of this test.
		RecordingLocationServices.requests.clear();
		RecordingLocationServices.intents.clear();
		startApp();
		// Registration happens after start rather than inside it, so the test waits for the first
		// request instead of reading the list at once.
		assertTrue(waitFor(10, () -> !RecordingLocationServices.requests.isEmpty()));

		List<Geofence> fences = RecordingLocationServices.requests.get(0).getGeofences();
		assertEquals(1, fences.size());
		Geofence fence = fences.get(0);
		assertEquals("2", fence.getRequestId());
		assertEquals(40.4, fence.getLatitude(), 1e-6);
		assertEquals(-3.7, fence.getLongitude(), 1e-6);
		assertEquals(100f, fence.getRadius(), 0f);
		assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, fence.getTransitionTypes());
		// The pending intent's saved intent names the component that receives fence transitions.
		Intent target = shadowOf(RecordingLocationServices.intents.get(0)).getSavedIntent();
		assertEquals(GeofenceReceiver.class.getName(), target.getComponent().getClassName());

		// A second session start triggers another objects update. Its request still holding one
		// fence shows that fence "2" is registered once, not added again.
		Sets.startSession(0L, false, app, 1, null);
		assertTrue(waitFor(10, () -> RecordingLocationServices.requests.size() > 1));
		assertEquals(1, RecordingLocationServices.requests.get(1).getGeofences().size());
	}

	// Entering fence 2 sends the Sets event, the RefsFIFO node event (events_node2.php) and notifies element 102.
	@Test
	public void enteringFenceSendsEventsAndNotifies() throws Exception {
		startApp();
		app.sendBroadcast(enterFence("2"));
		// All four conditions must hold before checking the notification: both posts arrived, the
		// refs FIFO table is empty and no send task is still running.
		assertTrue(waitFor(30, () -> !server.received("events_node2.php").isEmpty() && !server.received("events.php").isEmpty()
				&& fifoSize() == 0 && fifoIdle()));

		assertTrue(server.received("events.php").get(0).get("events").contains("\"GeoZone_event\""));
		assertTrue(server.received("events_node2.php").get(0).get("header").contains("\"node_id\":2,"));
		// The notification is looked up under id 7002 on the shadow NotificationManager; a null
		// result means nothing was posted under that id.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7002);
		assertNotNull(n);
		assertEquals("Tienda centro", shadowOf(n).getContentTitle());
		assertEquals("Estás cerca de la tienda centro", shadowOf(n).getContentText());
	}

	// Rule: with the Sets server down the node event stays in refsfifo; after the 10 s retry, server back, it is sent and deleted.
	@Test
	public void nodeEventIsRetriedUntilServerAccepts() throws Exception {
		startApp();
		server.setDown(true);
		app.sendBroadcast(enterFence("2"));
		// Two refused attempts mean the first send and at least one retry both failed while the
		// row stayed queued.
		assertTrue(waitFor(30, () -> server.refusedCount() >= 2 && fifoIdle()));
		assertEquals(1, fifoSize());
		assertTrue(server.received("events_node2.php").isEmpty());

		server.setDown(false);
		// The main looper's clock is paused, so the 10 s retry only runs when the test advances it
		// here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(waitFor(30, () -> !server.received("events_node2.php").isEmpty() && !server.received("events.php").isEmpty()
				&& fifoSize() == 0 && fifoIdle()));
		assertTrue(server.received("events_node2.php").get(0).get("header").contains("\"node_id\":2,"));
	}

	private static long fifoSize() {
		// Row count of the refs FIFO table: 1 while the node event waits, 0 once it is sent and
		// deleted.
		return UtilDataBase.getInstance().getSize(UtilDataBase.TABLE_ID_REFS_FIFO);
	}

	/** No RefsFIFO send task in flight: each one started has reported (so none is lost when the test ends). */
	private static boolean fifoIdle() {
		// ShadowLog keeps every RefsFIFO line logged so far. Each "Try to begin" adds one, and
		// each "Task is already running" or "All pending events sent" takes one away. For example,
		// two begins, one already-running line and one all-sent line leave 0, which means idle.
		int running = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RefsFIFO")) {
			if (item.msg.startsWith("Try to begin")) {
				running++;
			} else if (item.msg.equals("Task is already running") || item.msg.startsWith("All pending events sent")) {
				running--;
			}
		}
		return running == 0;
	}

	/** A fence entry as the location service sends it to the app's receiver. */
	private Intent enterFence(String id) {
		// The geofence_list extra holds each fence serialized to bytes as a SafeParcelable, the
		// form in which the receiver reads it back.
		ArrayList<byte[]> fences = new ArrayList<byte[]>();
		fences.add(SafeParcelableSerializer.serializeToBytes(
				(SafeParcelable) new SimpleGeofence(id, new LatLng(40.4, -3.7), 100).toGeofence()));
		// An explicit intent to GeofenceReceiver, carrying the ENTER transition and the fence list
		// under the extra keys the location service uses.
		return new Intent(app, GeofenceReceiver.class)
				.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
				.putExtra("com.google.android.location.intent.extra.geofence_list", fences);
	}
}
