package me.melnedor.sonae.elrosal;

import android.content.Context;

import com.vellator.sdks.refs.AppTestBase;
import com.vellator.sdks.refs.Refs;
import com.vellator.sdks.sets.Sets;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class LifecycleTest extends AppTestBase {

	private int countdown() {
		return app.getSharedPreferences("PREFS_COUNTDOWN_REFS", Context.MODE_PRIVATE).getInt("countdown", -99);
	}

	// Lifecycle and the countdown: onResume/onStop count in prefs, endSession closes only at 0, onDestroy closes.
	@Test
	public void lifecycleDrivesTheCountdownAndOnlyMatchedStopsClose() throws Exception {
		ActivityController<MainActivity> controller = startApp();
		MainActivity activity = controller.get();
		assertEquals(1, countdown());

		Refs.resumeSession(activity); // a second screen resumes, as RefsPromos does
		controller.pause().stop();
		assertEquals(1, countdown());
		Refs.endSession(); // two resumes, one stop: must not close
		assertNotEquals(0, Sets.getUserId());

		Refs.stopSession(activity); // the second screen stops
		assertEquals(0, countdown());
		controller.destroy(); // onDestroy ends the session, Sets too
		assertEquals(0, Sets.getUserId());
	}
}
