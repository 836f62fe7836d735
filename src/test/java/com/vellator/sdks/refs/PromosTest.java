/*
 * Exercises the promotion entry points of Refs through the launched app. These are the page's
 * refspromos bridge opening the RefsPromos list, the active-promos queries that feed an
 * UpdateElementsListener, and brws elements opening the external browser. The seed's window
 * element, with notification id 7001 and title Bienvenido, is the one expected as active. The
 * tests add an expired window or a browser element to check that each is filtered out or handled.
 * stored counts the table 0 rows of one type through getElemByType.
 */
package com.vellator.sdks.refs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import me.melnedor.sonae.elrosal.InAppInterface;
import me.melnedor.sonae.elrosal.MainActivity;
import me.melnedor.sonae.elrosal.R;
import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromosTest extends AppTestBase {

	/**
	 * An Activity that also implements UpdateElementsListener, so it can be passed where Refs
	 * expects the listener. It keeps a copy of the last list it was given.
	 */
	public static class Listener extends Activity implements UpdateElementsListener {
		ArrayList<ElemWindow> got;

		public void updatedElements(ArrayList<ElemWindow> array) {
			got = new ArrayList<ElemWindow>(array);
		}
	}

	/**
	 * A browser element with geo fields and notification id 7003. The second test reuses it as an
	 * expired window by swapping its type and end.
	 */
	private static final String BROWSER = "{\"id\":103,\"name\":\"Tienda online\",\"type\":\"brws\",\"status\":\"A\","
			+ "\"start\":1700000000,\"end\":4102444800,\"lat\":40.4,\"lon\":-3.7,\"radio\":500,\"urgent\":0,\"session\":1,"
			+ "\"noty_id\":7003,\"params\":{\"brws_url\":\"shop.example/oferta\",\"brws_schema\":\"elrosal\"}}";

	private int stored(String type) {
		Cursor c = Refs.dbHandler.getElemByType(0, type);
		int n = c.getCount();
		c.close();
		return n;
	}

	// refspromos.openInAppPromos() opens RefsPromos listing the windows; a click shows it in promoContainer, no network gives a toast.
	@Test
	public void openInAppPromosFromThePage() throws Exception {
		MainActivity activity = startApp().get();
		WebView page = AppHost.findWebView(activity.getWindow().getDecorView());
		((InAppInterface) shadowOf(page).getJavascriptInterface("refspromos")).openInAppPromos();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(RefsPromos.class.getName(), intent.getComponent().getClassName());
		RefsPromos promos = Robolectric.buildActivity(RefsPromos.class, intent).setup().get();
		ListView list = promos.findViewById(R.id.promoList);
		assertEquals(1, list.getAdapter().getCount());
		// Each list item's id is its window's notification id, which the click below passes back.
		assertEquals(7001, list.getItemIdAtPosition(0));
		TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.promoTitle);
		assertEquals("Bienvenido", title.getText().toString());

		// Cleared so the wait below sees only the WebView created by the click.
		RecordingWebView.last = null;
		list.performItemClick(null, 0, 7001);
		waitFor(30, () -> RecordingWebView.last != null);
		assertTrue(shadowOf(RecordingWebView.last).getLastLoadedUrl().contains("&nid=7001&"));
		WindowsTest.finishLoad(RecordingWebView.last);
		RelativeLayout container = promos.findViewById(R.id.promoContainer);
		assertSame(container, RecordingWebView.last.getParent());

		// With no active network, the same click gives the no_internet toast instead of loading.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.performItemClick(null, 0, 7001);
		assertEquals(app.getString(com.vellator.sdks.refs.R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}

	// Only the active windows: to the listener from getActivePromos at once and from getActivePromosJson after its fetch, and in the JSON it returns.
	@Test
	public void activePromosReachTheListener() throws Exception {
		startApp();
		// The same fields as BROWSER, but as a wndw with end 1700000001, which the test expects to
		// be left out as inactive. Its own nid, 7009, shows whether it leaks into the results.
		JSONObject expired = new JSONObject(BROWSER.replace("\"brws\"", "\"wndw\"").replace("4102444800", "1700000001"))
				.put("params", new JSONObject("{\"wndw_url\":\"http://promos.example/old.html\",\"wndw_nid\":7009}"));
		// Inserted straight into table 0, skipping the fetch, so only the active filter can keep
		// it out.
		Refs.dbHandler.insert(0, new Element(expired).toContentValues());
		final Listener listener = Robolectric.buildActivity(Listener.class).get();
		Refs.getActivePromos(listener);
		assertEquals(1, listener.got.size());
		assertEquals(7001, listener.got.get(0).getNotificationId());

		listener.got = null;
		// Inserted once more so the expired window is present for getActivePromosJson too.
		Refs.dbHandler.insert(0, new Element(expired).toContentValues());
		String json = Refs.getActivePromosJson(listener);
		assertTrue(json.contains("\"notificationId\":7001") && !json.contains("7009"));
		// The JSON is returned at once, but the listener gets its list only after the fetch ends,
		// hence the wait.
		waitFor(30, () -> listener.got != null);
		assertEquals(1, listener.got.size());
		assertEquals("Bienvenido", listener.got.get(0).getTitle());
	}

	// A fetched brws opens the external browser at once and is deleted; showExternalBrowser opens a stored one, deletes it, finishes the activity.
	@Test
	public void browserElementsOpenTheExternalBrowser() throws Exception {
		server.putElement(BROWSER);
		MainActivity activity = startApp().get();
		// Fetching the brws element starts the ACTION_VIEW intent during startApp, so that intent
		// is the next started activity.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The opened URL is brws_url with an http scheme, followed by brws_schema as app_redir and
		// then the aid, did, nid and eid parameters.
		assertTrue(opened.getDataString().startsWith("http://shop.example/oferta?app_redir=elrosal&aid=0&did="));
		assertTrue(opened.getDataString().contains("&nid=7003&eid=103&"));
		assertEquals(0, stored("brws"));

		// Reinserted directly to test the stored path, which also finishes the given activity.
		Refs.dbHandler.insert(0, new Element(new JSONObject(BROWSER)).toContentValues());
		Refs.showExternalBrowser(activity);
		opened = shadowOf(app).getNextStartedActivity();
		assertTrue(opened.getDataString().startsWith("http://shop.example/oferta?app_redir=elrosal"));
		assertTrue(activity.isFinishing());
		assertEquals(0, stored("brws"));
	}
}
