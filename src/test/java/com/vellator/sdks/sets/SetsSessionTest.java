package com.vellator.sdks.sets;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.vellator.sdks.refs.AppTestBase;
import com.vellator.sdks.sets.listeners.OnUpdateObjectsListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class SetsSessionTest extends AppTestBase {

	// Ids kept in prefs and reused on the next start, last known location, objects synced down
	// and a new local object up, then the start callback followed by the objects listener.
	@Test
	public void sessionKeepsIdsLocationAndSyncsObjectsBothWays() throws Exception {
		// The location is set before start, so the session reads it as its last known location.
		setLastLocation(40.4168, -3.7038);

		startApp();
		SharedPreferences prefs = app.getSharedPreferences("persistentDataSets", Context.MODE_PRIVATE);
		final long user = Sets.getUserId(), device = Sets.getDeviceId();
		assertNotEquals(0L, user);
		assertNotEquals(0L, device);
		assertEquals(user, prefs.getLong("USER", 0));
		assertEquals(device, prefs.getLong("DEVICE", 0));
		assertEquals(40.4168f, Sets.getLocLatt(), 0.0001f);
		assertEquals(-3.7038f, Sets.getLocLong(), 0.0001f);
		ObjectList stored = new ObjectList(true);
		assertEquals(1L, stored.getObjId("home_button"));
		assertEquals(2L, stored.getObjId("tienda_centro"));

		// A local object, then the next start.
		Sets.trackEventClck(null, "promos_button");
		// The result is ignored. The wait lets the queued event of the new local object leave
		// before the session ends.
		waitFor(30, new Callable<Boolean>() {
			public Boolean call() {
				return EventHandler.getInstance().getEventList().isEmpty();
			}
		});
		Sets.endSession();
		final List<String> calls = new ArrayList<String>();
		Sets.setOnUpdateObjectsListener(new OnUpdateObjectsListener() {
			public void onUpdateObjectsListener() {
				calls.add("listener");
			}
		});
		// The listener is set before this start so that this start's objects update reaches it.
		Sets.startSession(0L, true, app, 1, new CustomizableClass() {
			public void customAction() {
				calls.add("callback");
			}
		});
		assertTrue(waitFor(30, new Callable<Boolean>() {
			public Boolean call() {
				return calls.size() == 2;
			}
		}));
		// The callback runs first and the listener second; only both together end the wait above.
		assertEquals("[callback, listener]", calls.toString());
		assertEquals(user, Sets.getUserId());
		assertEquals(device, Sets.getDeviceId());
		List<String> uploaded = new ArrayList<String>();
		for (JsonObject o : server.uploadedObjects()) {
			uploaded.add(o.get("name").getAsString());
		}
		assertTrue(uploaded.toString(), uploaded.contains("promos_button"));
		// The upload done during the restart cleared the queued id.
		assertEquals("", prefs.getString("NEW_OBJS", "?"));
	}
}
