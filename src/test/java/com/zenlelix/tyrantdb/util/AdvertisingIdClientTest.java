/*
 * Checks AdvertisingIdClient.getAdvertisingIdInfo against a fake Play services.
 * installPlayServices installs a package named GMS and routes a bind of the ACTION intent to a
 * Binder that answers with the given id. One test runs the lookup on a worker thread while the
 * main looper is pumped, because the service connection is delivered on that looper. The other
 * test shows that a missing package or a failed bind gives null at once instead of waiting.
 */
package com.zenlelix.tyrantdb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdClientTest {

	static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
	static final String GMS = "com.google.android.gms";
	/**
	 * Interface descriptor that the client must write first in each request; enforceInterface
	 * throws on a parcel that carries another one.
	 */
	static final String TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	/**
	 * Installs Play services and its advertising-id service, which answers id.
	 */
	public static void installPlayServices(Application application, final String id) {
		PackageInfo gms = new PackageInfo();
		gms.packageName = GMS;
		shadowOf(application.getPackageManager()).installPackage(gms);
		Binder service = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				data.enforceInterface(TOKEN);
				// The no-exception header comes before the string, in the order a caller reads a
				// reply.
				reply.writeNoException();
				// Only transaction code 1 gets the id; any other code gets a null string.
				reply.writeString(code == 1 ? id : null);
				return true;
			}
		};
		// Any bind of ACTION aimed at the GMS package connects to this component and Binder.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION).setPackage(GMS), new ComponentName(GMS, "AdvertisingIdService"), service);
	}

	@Test
	public void readsTheIdFromPlayServicesOffTheMainThread() throws Exception {
		final Application application = RuntimeEnvironment.getApplication();
		installPlayServices(application, "38400000-8cf0-11bd-b23e-10b96e40000d");
		ExecutorService worker = Executors.newSingleThreadExecutor();
		Future<AdvertisingIdClient.AdInfo> info = worker.submit(new Callable<AdvertisingIdClient.AdInfo>() {
			public AdvertisingIdClient.AdInfo call() {
				return AdvertisingIdClient.getAdvertisingIdInfo(application);
			}
		});
		// The connection is handed over on the main looper, as on a device.
		long end = System.currentTimeMillis() + 5000;
		while (!info.isDone() && System.currentTimeMillis() < end) {
			// idle runs the main looper's queued tasks, which lets the connection callback through
			// so the worker's lookup can finish.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		worker.shutdown();
		assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", info.get().getId());
		// A single unbound connection shows that the client unbinds after reading the id.
		assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
	}

	@Test
	public void givesNullAtOnceWithoutPlayServicesOrWhenTheBindFails() {
		Application application = RuntimeEnvironment.getApplication();
		long start = System.currentTimeMillis();
		assertNull(AdvertisingIdClient.getAdvertisingIdInfo(application));

		installPlayServices(application, "38400000-8cf0-11bd-b23e-10b96e40000d");
		// declareActionUnbindable makes bindService for ACTION return false.
		shadowOf(application).declareActionUnbindable(ACTION);
		assertNull(AdvertisingIdClient.getAdvertisingIdInfo(application));
		// Both calls together staying under 1000 ms shows that neither waits for a connection that
		// never comes.
		assertTrue(System.currentTimeMillis() - start < 1000);
	}
}
