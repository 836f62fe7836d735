package com.vellator.sdks.sets;

import android.os.Looper;
import android.webkit.WebView;

import com.vellator.sdks.refs.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends AppTestBase {

	/** Idles 10 s of the paused clock (the SetsFIFO retry) until every tracked event has left the queue. */
	private final Callable<Boolean> queueSent = new Callable<Boolean>() {
		public Boolean call() {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			return !server.events().isEmpty() && EventHandler.getInstance().getEventList().isEmpty();
		}
	};

	/** Names (with type and text) of every event the server received, from the "events" arrays. */
	private List<String> sentEvents() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Map<String, String> post : server.events()) {
			JSONArray a = new JSONArray(post.get("events"));
			for (int i = 1 + a.getInt(0); i < a.length(); i += a.getInt(0)) {
				names.add(a.getString(i + 2) + ":" + a.getString(i + 3) + ":" + a.getString(i + 4));
			}
		}
		return names;
	}

	// The page's script calls the "sets" bridge (off the main thread); its events reach events.php.
	@Test
	public void pageTracksThroughTheSetsBridge() throws Exception {
		WebView web = AppHost.findWebView(startApp().get().getWindow().getDecorView());
		final Object bridge = shadowOf(web).getJavascriptInterface("sets");
		Thread js = new Thread(new Runnable() {
			public void run() {
				((SetsJavaScriptInterface) bridge).trackEventText("page_view", "El Rosal", "index.html");
				((SetsJavaScriptInterface) bridge).trackEventClck("promos_button");
			}
		});
		js.start();
		js.join();

		assertTrue(waitFor(30, queueSent));
		assertEquals("[text:page_view:El Rosal, clck:promos_button:]", sentEvents().toString());
	}

	// trackEventText → EventHandler → SetsFIFO → events.php with the header and the fields array.
	@Test
	public void trackedEventIsPostedWithHeaderAndLeavesTheQueue() throws Exception {
		startApp();
		Sets.trackEventText("home_button", "Inicio", "home_button");

		assertTrue(waitFor(30, queueSent));
		Map<String, String> post = server.events().get(0);
		JSONObject header = new JSONObject(post.get("header"));
		assertEquals(Sets.getUserId(), header.getLong("user_id"));
		assertEquals(Sets.getDeviceId(), header.getLong("device_id"));
		assertEquals(1, header.getInt("events"));
		JSONArray events = new JSONArray(post.get("events"));
		JSONArray fields = new JSONArray();
		for (int i = 0; i < 6; i++) {
			fields.put(events.get(i));
		}
		assertEquals("[5,\"timestamp\",\"object_id\",\"type\",\"name\",\"text\"]", fields.toString());
		assertEquals(1L, events.getLong(7)); // home_button's id from the server
		assertEquals("[text:home_button:Inicio]", sentEvents().toString());
	}

	// Rule: SetsFIFO retry: while the server is down the event stays queued and is retried every 10 s;
	// with the server back the retry sends it and it leaves the queue.
	@Test
	public void failedSendIsRetriedUntilTheServerAnswersOk() throws Exception {
		startApp();
		server.setDown(true);
		Sets.trackEventClck(null, "promos_button");

		assertTrue(waitFor(30, new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
				return server.refusedCount() >= 2;
			}
		}));
		assertEquals("[promos_button]", EventHandler.getInstance().getEventList().toString());
		assertTrue(server.events().isEmpty());

		server.setDown(false);
		assertTrue(waitFor(30, queueSent));
		assertEquals("[clck:promos_button:]", sentEvents().toString());
	}
}
