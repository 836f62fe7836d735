/*
 * Starts MainActivity and checks that its WebView loaded the bundled index page with the
 * "refspromos" and "sets" JavaScript bridges. It also checks that start already made the server
 * requests for elements and objects info.
 */
package me.melnedor.sonae.elrosal;

import android.webkit.WebView;

import com.vellator.sdks.refs.AppTestBase;
import com.vellator.sdks.sets.SetsJavaScriptInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startLoadsThePageWithBothBridgesAndStartsTheRefsSession() throws Exception {
		MainActivity activity = startApp().get();

		ShadowWebView web = shadowOf(AppHost.findWebView(activity.getWindow().getDecorView()));
		assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("refspromos") instanceof InAppInterface);
		assertTrue(web.getJavascriptInterface("sets") instanceof SetsJavaScriptInterface);
		assertFalse(server.received("get_elements.php").isEmpty());
		assertFalse(server.received("get_objects_info.php").isEmpty());
	}
}
