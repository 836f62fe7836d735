/*
 * Checks how Refs shows window elements as WebViews. The cases are by notification id into a
 * layout, queued while a fetch runs, the first stored window, and from a notification launch
 * through DialogClass, plus the alert dialogs and the history of shown ids. Each test starts the
 * app with seed window 7001 (element 101, bienvenida.html) and reads the WebView captured by
 * RecordingWebView. A window joins its parent only after onPageFinished, which finishLoad delivers
 * by hand. startDialog takes the intent Refs started and builds the DialogClass it names.
 */
package com.vellator.sdks.refs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.vellator.sdks.sets.CustomizableClass;
import com.vellator.sdks.sets.Sets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.melnedor.sonae.elrosal.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WindowsTest extends AppTestBase {

	private static String url(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Finishes the page load as the engine would (4.18's performSuccessfulPageLoadClientCallbacks only acts on later loads). */
	static void finishLoad(WebView web) {
		// onPageStarted comes first, in the engine's order, then onPageFinished, which the
		// assertions rely on to attach the WebView.
		shadowOf(web).getWebViewClient().onPageStarted(web, url(web), null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url(web));
	}

	private DialogClass startDialog() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogClass.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DialogClass.class, intent).setup().get();
	}

	// Window by notifId: session query string, close button, shown-history; unknown and negative ids fail.
	@Test
	public void showWindowByNotifId() throws Exception {
		MainActivity activity = startApp().get();
		RelativeLayout root = new RelativeLayout(activity);
		final List<View> closed = new ArrayList<View>();
		// The close listener is given the clicked view, and closed::add records it.
		assertTrue(Refs.showWindow(7001, root, closed::add, activity));
		WebView web = RecordingWebView.last;
		// The window URL gets aid, did, nid, eid and the location appended. With no location
		// known, lat and long are 0.0.
		assertEquals("http://promos.example/bienvenida.html?aid=0&did=" + Sets.getDeviceId()
				+ "&nid=7001&eid=101&lat=0.0&long=0.0", url(web));
		// The id enters the shown history as soon as the window is requested, before its page
		// loads.
		assertTrue(Refs.notiShown("7001"));
		finishLoad(web);
		assertSame(root, web.getParent());
		View close = root.findViewWithTag("close_button");
		close.performClick();
		// The close button detaches the WebView from root and passes itself to the listener.
		assertNull(web.getParent());
		assertEquals(Collections.singletonList(close), closed);

		// An id with no stored window returns false and is not recorded as shown.
		assertFalse(Refs.showWindow(9999, root, null, activity));
		assertFalse(Refs.notiShown("9999"));
		assertFalse(Refs.showWindow(-1, root));
		assertTrue(Refs.showWindow(7001, root)); // deprecated form
		assertTrue(url(RecordingWebView.last).contains("&nid=7001&eid=101&"));
		finishLoad(RecordingWebView.last);
		assertSame(root, RecordingWebView.last.getParent());
	}

	// Queue rule: during the fetch showWindow returns true and the window is made when it ends; one that can't be made calls the close listener.
	@Test
	public void windowsAskedDuringTheFetchWaitForIt() throws Exception {
		MainActivity activity = startApp().get();
		RelativeLayout root = new RelativeLayout(activity);
		final List<View> closed = new ArrayList<View>();
		RecordingWebView.last = null;
		// A fetch is now running, so the following calls are queued instead of shown.
		Refs.refreshElements();
		assertTrue(Refs.showWindow(7001, root, closed::add, activity));
		assertTrue(Refs.showWindow(9999, root, closed::add, activity));
		assertTrue(Refs.showWindow(9998, root)); // deprecated form, no close listener
		// Nothing loads and nothing is recorded while the fetch runs.
		assertNull(RecordingWebView.last);
		assertFalse(Refs.notiShown("7001"));

		// When the fetch ends, 9999 can't be made and its listener is given root. 9998 has no
		// listener, so only one entry appears.
		waitFor(30, () -> !closed.isEmpty());
		assertEquals(Collections.singletonList(root), closed);
		assertTrue(url(RecordingWebView.last).contains("&nid=7001&"));
		assertTrue(Refs.notiShown("7001"));
		assertFalse(Refs.notiShown("9999"));
		assertFalse(Refs.notiShown("9998"));
		finishLoad(RecordingWebView.last);
		assertSame(root, RecordingWebView.last.getParent());
	}

	// The first stored window (not the last one stored) goes into the layout, its plain URL, with a close button,
	// also when the page finishes twice; a storable one stays stored.
	@Test
	public void showWindowIntoLayout() throws Exception {
		MainActivity activity = startApp().get();
		// A second window, stored later with wndw_store false. showWindow(root) must still pick
		// 101, the first stored.
		Refs.dbHandler.insert(0, new Element(new JSONObject("{\"id\":103,\"type\":\"wndw\",\"end\":4102444800,"
				+ "\"params\":{\"wndw_url\":\"http://promos.example/otra.html\",\"wndw_store\":false}}")).toContentValues());
		RelativeLayout root = new RelativeLayout(activity);
		RecordingWebView.last = null;
		Refs.showWindow(root);
		WebView web = RecordingWebView.last;
		// The layout form loads the window's plain URL, with no query parameters.
		assertEquals("http://promos.example/bienvenida.html", url(web));
		finishLoad(web);
		// A second finish checks that the window stays attached to root, once.
		finishLoad(web);
		assertSame(root, web.getParent());
		assertNotNull(root.findViewWithTag("close_button"));
		// Element 101 is still stored after being shown.
		Cursor first = Refs.dbHandler.getElemByElemId(0, 101);
		assertEquals(1, first.getCount());
		first.close();
	}

	// A launch with notifId opens DialogClass showing that window; its close button finishes it.
	@Test
	public void notificationLaunchShowsTheWindow() throws Exception {
		MainActivity activity = startApp().get();
		Bundle extras = new Bundle();
		extras.putString("notifId", "7001");
		// A notifId extra makes lookForNotifications start DialogClass for that window.
		Refs.lookForNotifications(activity, extras, null);
		DialogClass dialog = startDialog();
		WebView web = RecordingWebView.last;
		assertTrue(url(web).contains("&nid=7001&"));
		finishLoad(web);
		ViewGroup content = dialog.findViewById(android.R.id.content);
		// In DialogClass the WebView goes into the activity's content view, and its close button
		// finishes the activity.
		assertSame(content, web.getParent());
		content.findViewWithTag("close_button").performClick();
		assertTrue(dialog.isFinishing());
	}

	// internal_url with a message id gives OK/Cancel (OK runs the app's action), without one a plain dialog; ntps is only recorded.
	@Test
	public void notificationDialogsAndNtps() throws Exception {
		MainActivity activity = startApp().get();
		final List<Activity> acted = new ArrayList<Activity>();
		// Cleared so only the action passed to lookForNotifications can run.
		Refs.customClassForAction = null;
		CustomizableClass action = new CustomizableClass() {
			public void customAction() {
			}

			public void customAction(Activity a) {
				acted.add(a);
			}
		};
		Bundle extras = new Bundle();
		extras.putString("internal_url", "http://shop.example/");
		extras.putString("seek_noty_type", "wndw");
		extras.putString("title", "Oferta");
		extras.putString("msg", "Hoy");
		// With an id, the alert has OK and Cancel buttons, and OK runs customAction with the
		// DialogClass activity.
		extras.putString("id", "7001");
		Refs.lookForNotifications(activity, extras, action);
		DialogClass dialog = startDialog();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hoy", shadowOf(alert).getMessage());
		assertEquals(View.VISIBLE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The action follows the click through the main looper, so the looper is idled before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(dialog), acted);

		// Without an id, only the positive button shows, and it finishes the dialog activity.
		extras.remove("id");
		Refs.lookForNotifications(activity, extras, null);
		DialogClass plain = startDialog();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(plain.isFinishing());

		Bundle ntps = new Bundle();
		ntps.putString("seek_noty_type", "ntps");
		ntps.putString("notifId", "7002");
		// ntps starts no activity; it only adds the id to the shown history.
		Refs.lookForNotifications(activity, ntps, null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(Refs.notiShown("7002"));
	}

	// History rule: at most 11 shown ids are kept (the oldest is not reliably the one dropped: reported).
	@Test
	public void shownHistoryKeepsAtMost11() throws Exception {
		MainActivity activity = startApp().get();
		int kept = 0;
		// Twelve ids go through the ntps path, one more than the limit of 11.
		for (int id = 1; id <= 12; id++) {
			Bundle ntps = new Bundle();
			ntps.putString("seek_noty_type", "ntps");
			ntps.putString("notifId", String.valueOf(id));
			Refs.lookForNotifications(activity, ntps, null);
		}
		for (int id = 1; id <= 12; id++) {
			kept += Refs.notiShown(String.valueOf(id)) ? 1 : 0;
		}
		// Exactly one of the twelve is dropped, and the newest, 12, is kept.
		assertEquals(11, kept);
		assertTrue(Refs.notiShown("12"));
	}
}
