package com.vellator.sdks.sets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;
import com.vellator.sdks.refs.AppTestBase;

import org.json.JSONArray;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ObjectListTest extends AppTestBase {

	/**
	 * A server object in JSON. Replacing its enabled prefix "1|1|1|0" with "1|1|1|1" makes
	 * checkClck true. Changing the sixth supported entry to 0 makes checkEcom false.
	 */
	private static final String DISABLED_CLCK = "{\"id\":1,\"name\":\"home_button\",\"description\":\"x\","
			+ "\"enabled\":\"1|1|1|0|1|1|0\",\"supported\":\"1|1|1|1|1|1|0\",\"more_info\":\"\"}";

	/**
	 * "?" is used as the default in the checks so that a missing key is not mistaken for an empty
	 * NEW_OBJS.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("persistentDataSets", Context.MODE_PRIVATE);
	}

	/**
	 * Values are sorted, so the checks do not depend on upload order.
	 */
	private static List<String> values(List<JsonObject> objects, String key) {
		List<String> values = new ArrayList<String>();
		for (JsonObject o : objects) {
			values.add(o.get(key).getAsString());
		}
		Collections.sort(values);
		return values;
	}

	// Add (no duplicate by name, with its description), replace, checks (a server-disabled object is tracked
	// no more; ecom follows its own support), getJsonArray and uploadToHostForced.
	@Test
	public void objectListAddsReplacesChecksAndUploadsEveryObject() throws Exception {
		server.putObject(DISABLED_CLCK);
		startApp();
		ObjectList list = new ObjectList(true);
		assertEquals("", prefs().getString("NEW_OBJS", "?"));

		// home_button already came from the server, so add returns its id 1 and queues nothing.
		assertEquals(1L, list.add("home_button", "home_button"));
		assertEquals("", prefs().getString("NEW_OBJS", "?"));
		long id = list.add("promos_button", "Botón de promos");
		assertEquals(new ObjStore("promos_button", "promos_button").getObjectId(), id);
		// An unknown name gets its id from ObjStore and is queued as "3,", each id followed by a
		// comma.
		assertEquals("3,", prefs().getString("NEW_OBJS", "?"));
		// A fresh list reading the stored objects also counts the one just added: two from the
		// server plus promos_button.
		assertEquals(3, new ObjectList(true).length());

		assertFalse(list.checkClck("home_button"));
		assertTrue(list.checkText("home_button"));
		assertTrue(list.replace(DISABLED_CLCK.replace("1|1|1|0", "1|1|1|1")));
		assertTrue(list.checkClck("home_button"));
		// A fresh list sees the re-enabled click, so replace stores its change as well as applying
		// it in memory.
		assertTrue(new ObjectList(true).checkClck("home_button"));
		list.replace(DISABLED_CLCK.replace("\"supported\":\"1|1|1|1|1|1", "\"supported\":\"1|1|1|1|1|0"));
		assertFalse(list.checkEcom("home_button"));
		assertFalse(new ObjectList(true).checkEcom("home_button"));
		list.replace(DISABLED_CLCK.replace("1|1|1|0", "1|1|1|1"));
		// Replacing existing objects does not queue them; NEW_OBJS still holds only the added id.
		assertEquals("3,", prefs().getString("NEW_OBJS", "?"));

		JSONArray json = list.getJsonArray();
		assertEquals(3, json.length());
		// Uploads before this point are skipped, so only the forced upload's objects are compared.
		int before = server.uploadedObjects().size();
		list.uploadToHostForced();
		List<JsonObject> uploaded = server.uploadedObjects();
		// The forced upload sends all three stored objects, not only the queued one.
		assertEquals("[home_button, promos_button, tienda_centro]", values(uploaded.subList(before, uploaded.size()), "name").toString());
		assertEquals("[Botón de promos, Tienda centro, x]", values(uploaded.subList(before, uploaded.size()), "description").toString());

		// Sets' own list has home_button disabled for clicks by the server: only the text event is kept.
		Sets.trackEventClck(null, "home_button");
		Sets.trackEventText("home_button", "Inicio", "home_button");
		// Each poll advances the paused clock by one 10 s retry until the server has events and
		// the queue is empty.
		assertTrue(waitFor(30, new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
				return !server.events().isEmpty() && EventHandler.getInstance().getEventList().isEmpty();
			}
		}));
		String sent = "";
		for (Map<String, String> post : server.events()) {
			sent += post.get("events");
		}
		assertFalse(sent, sent.contains("clck"));
		assertTrue(sent, sent.contains("Inicio"));
	}

	// Rule: update from the host: list_modified adds new and replaces changed objects, sending the last
	// answer's date as obj_date; list_unchanged changes nothing.
	@Test
	public void updateFromHostAppliesModifiedListAndSendsLastDate() throws Exception {
		startApp();
		ObjectList list = new ObjectList(true);
		final long firstDate = prefs().getLong("OBJ_VER", 0);
		assertTrue(firstDate > 0);
		server.putObject(DISABLED_CLCK);
		server.putObject(DISABLED_CLCK.replace("\"id\":1", "\"id\":4").replace("home_button", "tienda_norte"));
		// The server resends objects changed in its answer's second: let that second pass.
		final long putSecond = System.currentTimeMillis() / 1000;
		// waitFor's result is ignored; the wait only needs the current second to end.
		waitFor(3, new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() / 1000 > putSecond;
			}
		});

		assertEquals("List updated", list.updateFromHost(0L, app));
		// The date sent as obj_date is the one saved from the previous answer, not 0.
		assertEquals(String.valueOf(firstDate), lastObjDate());
		assertFalse(list.checkClck("home_button"));
		// tienda_norte is new in the answer, so it is added with the server's id 4.
		assertEquals(4L, list.getObjId("tienda_norte"));
		ObjectList stored = new ObjectList(true);
		assertFalse(stored.checkClck("home_button"));
		// The list holds home_button and tienda_centro from the server plus the new tienda_norte.
		assertEquals(3, stored.length());

		final long secondDate = prefs().getLong("OBJ_VER", 0);
		assertTrue(secondDate > firstDate);
		list.replace(DISABLED_CLCK.replace("1|1|1|0", "1|1|1|1"));
		// With nothing newer on the server, the local re-enable made by replace stays in place.
		assertEquals("List unchanged", list.updateFromHost(0L, app));
		assertEquals(String.valueOf(secondDate), lastObjDate());
		assertTrue(list.checkClck("home_button"));
		assertEquals(3, list.length());
	}

	// Rules of ObjStore: objects with the same more_info text are equal; names far apart in hash order compare by sign.
	@Test
	public void objectsCompareByContentAndNameHash() {
		String withInfo = DISABLED_CLCK.replace("\"more_info\":\"\"", "\"more_info\":\"{}\"");
		assertTrue(new ObjStore(withInfo).isEqual(new ObjStore(withInfo)));
		ObjStore low = new ObjStore("polygenelubricants", "p"); // its name hashes to Integer.MIN_VALUE
		ObjStore high = new ObjStore("a", "a");
		// low's name hash is the smallest int, yet compare still ranks high above low in both
		// argument orders.
		assertTrue(high.compare(high, low) > 0);
		assertTrue(high.compare(low, high) < 0);
	}

	private String lastObjDate() {
		// Reads obj_date from the newest get_objects_info.php post.
		List<Map<String, String>> got = server.received("get_objects_info.php");
		return got.get(got.size() - 1).get("obj_date");
	}

	// Rule: a missing (server down), NOK or response-less reply: updateFromHost reports it and the list stays as it
	// was; uploadToHost keeps NEW_OBJS queued until a reply holds "OK".
	@Test
	public void failedRepliesLeaveTheListAndKeepNewObjectsQueued() throws Exception {
		startApp();
		ObjectList list = new ObjectList(true);
		list.add("promos_button", "promos_button");
		server.putObject(DISABLED_CLCK);

		server.setDown(true);
		// With the server down, no status is read, so the list reports "JSON status not found".
		assertEquals("JSON status not found", list.updateFromHost(0L, app));
		list.uploadToHost(0L);
		assertEquals("3,", prefs().getString("NEW_OBJS", "?"));

		server.stop();
		final String[] reply = { "{\"status\":\"NOK\"}" };
		HttpsServer nok = StandInServer.createServer(new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = reply[0].getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		nok.start();
		try {
			assertEquals("JSON status not found", list.updateFromHost(0L, app));
			list.uploadToHost(0L);
			reply[0] = "{\"status\":\"OK\"}";
			// A reply with status OK but no fields is reported as "JSON fields format ERROR".
			assertEquals("JSON fields format ERROR", list.updateFromHost(0L, app));
		} finally {
			nok.stop(0);
		}
		// After the down, NOK and field-less replies, NEW_OBJS and the list are as they were
		// before.
		assertEquals("3,", prefs().getString("NEW_OBJS", "?"));
		assertTrue(list.checkClck("home_button"));
		assertEquals(3, list.length());

		server.start();
		server.setDown(false);
		// Only a reply holding "OK" clears the queued ids.
		list.uploadToHost(0L);
		assertEquals("", prefs().getString("NEW_OBJS", "?"));
		assertTrue(values(server.uploadedObjects(), "name").contains("promos_button"));
	}
}
