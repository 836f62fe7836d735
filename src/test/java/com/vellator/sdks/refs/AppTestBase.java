package com.vellator.sdks.refs;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.vellator.sdks.sets.Sets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import me.melnedor.sonae.elrosal.MainActivity;
import standin.AppHost;
import standin.DeviceRunner;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the launcher starts it, with the stand-in servers (seed: stubs/host/standin/seed.json)
 * and the dangerous permissions granted.
 */
@RunWith(DeviceRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {

	protected StandInServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer("stubs/host/standin/seed.json");
		server.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void stopServer() {
		// Sets keeps its ids in statics; the next test starts it again.
		Sets.endSession();
		server.stop();
	}

	/** Starts MainActivity and waits until Sets has called Refs back and the elements are stored. */
	protected ActivityController<MainActivity> startApp() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(30, new Callable<Boolean>() {
			public Boolean call() {
				return app.getSharedPreferences("persistentDataRefs", Context.MODE_PRIVATE).getLong("elemsDate", 0) != 0
						&& Refs.asyncInitialGet.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
		return controller;
	}

	/** Gives the device a last known GPS location, as the location service would. */
	protected void setLastLocation(double latitude, double longitude) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	protected static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		return AppHost.waitFor(seconds, condition);
	}

	/** Keeps the last WebView that loaded a page, so that a test can finish its page load. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		public static WebView last;
		@RealObject
		WebView realWebView;

		@Implementation
		protected void loadUrl(String url) {
			last = realWebView;
			super.loadUrl(url);
		}
	}
}
