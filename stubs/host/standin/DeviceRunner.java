package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Stand-in for the device's own Apache HTTP client: Robolectric, with every org.apache.http class
 * taken from the class path (httpclient 4.5, put before android-all in the pom). android-all holds
 * a few of the platform's org.apache.http classes, and its SSLSocketFactory does not fit
 * httpclient 4.5, so the app's DefaultHttpClient could not reach the stand-in server over HTTPS.
 */
public class DeviceRunner extends RobolectricTestRunner {

	public DeviceRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
