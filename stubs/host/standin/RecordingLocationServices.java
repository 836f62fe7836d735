package standin;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's location service (Google Play services), which these machines lack:
 * a Robolectric shadow of LocationServices whose geofencing client accepts every request and keeps
 * the geofencing requests and PendingIntents that the app hands it. Use it with
 * {@code @Config(shadows = RecordingLocationServices.class, instrumentedPackages = "com.google.android.gms.location")}.
 */
@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class RecordingLocationServices {
	public static final List<GeofencingRequest> requests = new ArrayList<GeofencingRequest>();
	public static final List<PendingIntent> intents = new ArrayList<PendingIntent>();

	@Implementation
	protected static GeofencingClient getGeofencingClient(Context context) {
		return new GeofencingClient() {
			public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
				requests.add(request);
				intents.add(intent);
				return Tasks.forResult(null);
			}

			public Task<Void> removeGeofences(PendingIntent intent) {
				return Tasks.forResult(null);
			}

			public Task<Void> removeGeofences(List<String> ids) {
				return Tasks.forResult(null);
			}

			public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
				return null;
			}
		};
	}
}
