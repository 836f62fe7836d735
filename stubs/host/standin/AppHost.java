package standin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.vellator.sdks.refs.RefsPromos;
import com.vellator.sdks.refs.util.UtilDataBase;
import com.vellator.sdks.sets.EventHandler;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;

import me.melnedor.sonae.elrosal.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device: the start command's host. It starts MainActivity in Robolectric with
 * the stand-in servers running (seed file: args[0]) and the app's dangerous permissions granted,
 * calls the page's bridges as the page's script does, runs the activity through its lifecycle and
 * prints what the app did.
 */
public class AppHost {

	public static void main(String[] args) {
		System.setProperty("standin.seed", args[0]);
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	public static boolean waitFor(int seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// Unlike a device's looper, the main looper here runs posted tasks only when idled, so
			// each poll idles it before checking.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	public static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Calls a bridge method as the page's script does. */
	static void callBridge(Object bridge, String method, Object... args) throws Exception {
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.invoke(bridge, args);
			}
		}
	}

	@RunWith(DeviceRunner.class)
	@Config(shadows = RecordingLocationServices.class, instrumentedPackages = "com.google.android.gms.location")
	public static class Run {

		@Test
		public void start() throws Exception {
			final StandInServer server = new StandInServer(System.getProperty("standin.seed"));
			server.start();
			try {
				// Granted up front, unlike a device, where the user answers a runtime prompt.
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
						Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);

				ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
				MainActivity activity = controller.get();
				waitFor(30, () -> server.client() != null && !server.received("get_elements.php").isEmpty()
						&& !server.received("get_objects_info.php").isEmpty());

				WebView web = findWebView(activity.getWindow().getDecorView());
				ShadowWebView shadowWeb = shadowOf(web);
				System.out.println("Page loaded: " + shadowWeb.getLastLoadedUrl());
				Object promos = shadowWeb.getJavascriptInterface("refspromos");
				Object sets = shadowWeb.getJavascriptInterface("sets");
				System.out.println("Bridges: refspromos=" + promos.getClass().getName()
						+ ", sets=" + sets.getClass().getName());
				System.out.println("Objects from the Sets server: " + server.received("get_objects_info.php").size()
						+ " request(s)");
				System.out.println("Push id received by the Refs server: " + server.client());

				waitFor(10, () -> UtilDataBase.getInstance().getSize(0) > 0);
				Cursor c = UtilDataBase.getInstance().getCursor(0, null);
				while (c.moveToNext()) {
					System.out.println("Element fetched: " + c.getLong(c.getColumnIndex("id")) + " "
							+ c.getString(c.getColumnIndex("type")) + " '" + c.getString(c.getColumnIndex("name")) + "'");
				}
				c.close();

				waitFor(10, () -> !RecordingLocationServices.requests.isEmpty());
				for (GeofencingRequest request : RecordingLocationServices.requests) {
					for (Geofence fence : request.getGeofences()) {
						System.out.println("Geofence registered: " + fence.getRequestId() + " at " + fence.getLatitude() + ","
								+ fence.getLongitude() + " radius " + fence.getRadius());
					}
				}

				// The page's script: sets.trackEventText on load, then the promos button.
				callBridge(sets, "trackEventText", "page_view", "El Rosal", "index.html");
				callBridge(sets, "trackEventClck", "promos_button");
				callBridge(promos, "openInAppPromos");
				// Events tracked while a send runs go 10 s after it: let that time pass until all are sent.
				waitFor(30, () -> {
					// Moves the looper's clock ahead ten seconds without real waiting, so delayed
					// sends run at once.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
					return !server.events().isEmpty() && EventHandler.getInstance().getEventList().isEmpty();
				});
				System.out.println("Events received by the Sets server: " + server.events());

				Intent promosIntent = shadowOf(activity).getNextStartedActivity();
				ActivityController<RefsPromos> promosController = Robolectric.buildActivity(RefsPromos.class, promosIntent).setup();
				Activity promosActivity = promosController.get();
				final ListView list = promosActivity.findViewById(me.melnedor.sonae.elrosal.R.id.promoList);
				waitFor(10, () -> list.getAdapter().getCount() > 0);
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					System.out.println("Promo listed: " + list.getAdapter().getItemId(i) + " '"
							+ ((com.vellator.sdks.refs.ElemWindow) list.getAdapter().getItem(i)).getTitle() + "'");
				}
				promosController.pause().stop().destroy();

				controller.pause().stop().destroy();
				System.out.println("Lifecycle: resumed, paused, stopped and destroyed; countdown "
						+ activity.getSharedPreferences("PREFS_COUNTDOWN_REFS", 0).getInt("countdown", 0));
			} finally {
				server.stop();
			}
		}
	}
}
