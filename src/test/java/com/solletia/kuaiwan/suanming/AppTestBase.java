/*
 * Base for the Robolectric tests. Once per class it starts a StubServer and points the JVM's HTTP
 * and HTTPS proxy properties and the default HTTPS socket factory at it. Before each test it marks
 * storage mounted and nulls two static fields. waitFor underlies the helpers: it drives the main
 * looper until a condition holds, and signIn, the location setter and the notification-service
 * wiring build on it.
 */
package com.solletia.kuaiwan.suanming;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.solletia.kuaiwan.suanming.Fragment.NearbyFragment;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.service.NotificationService;
import com.solletia.kuaiwan.suanming.utils.PrefsUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test class against its own server replacement, which the JVM's HTTP and HTTPS proxy settings point at;
 * like a device with a test authority installed, the JVM trusts the replacement's certificate.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS, which the server replacement speaks too
public abstract class AppTestBase {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// HTTP proxying goes to port(), while HTTPS, which the JDK proxies through CONNECT
		// tunnels, goes to tunnelPort(); that is why the two proxy ports differ.
		server = StubServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
		// The default factory applies to HttpsURLConnections created after this call, so it must
		// run before any test code connects.
		HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.tlsContext(false).getSocketFactory());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Each test is a new process to the app: mounted storage, and no singleton left from the test before. */
	@Before
	public void newProcess() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The fields are looked up by name, so if either is renamed, getDeclaredField throws
		// NoSuchFieldException and every test fails here.
		for (Object[] field : new Object[][] { { PrefsUtil.class, "mInstance" }, { NearbyFragment.class, "nearbyModel" } }) {
			Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper, letting its clock go on in small steps, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The 15-second limit is wall-clock time, separate from the looper clock, which idleFor
		// advances 50 ms per round.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The short real sleep lets threads off the main looper run and post their results
			// back.
			Thread.sleep(10);
		}
	}

	/** Signs in through LoginActivity, as a person would. */
	protected static void signIn(String account, String password) throws Exception {
		// setup() runs create, start and resume, so the screen's fields are ready to fill.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_account)).setText(account);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> Account.isLogin(RuntimeEnvironment.getApplication()));
	}

	/** The device's last known network position, which the Baidu stand-in hands on. */
	protected static void setNetworkLocation(double latitude, double longitude) {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	/** Does what the host does for SMApplication's bindService: creates the real NotificationService. */
	protected static NotificationService registerNotificationService() {
		// setupService creates the service and runs onCreate. Its binder is then returned to any
		// bindService whose Intent has this action and the app's package, so the app reaches this
		// same instance.
		NotificationService service = Robolectric.setupService(NotificationService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.solletia.kuaiwan.suanming.service.NotificationService")
						.setPackage(RuntimeEnvironment.getApplication().getPackageName()),
				new ComponentName(RuntimeEnvironment.getApplication(), NotificationService.class),
				service.onBind(null));
		return service;
	}
}
