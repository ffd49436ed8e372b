/*
 * Drives ExampleGameActivity under Robolectric. It holds back the storage permission until the
 * activity asks for it, grants it, and then pumps the main looper until the collector has nine
 * records or 20 seconds have passed. The collector's URL reaches the activity through the
 * COLLECTOR intent extra. The run ends by stopping the activity and then the collector, so no
 * further records arrive before the count is printed.
 */
package com.zenlelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import collector.Collector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the example game under Robolectric against the collector stand-in and prints what the
 * collector receives. Started by `mvn -B test -Dtest=ExampleGame`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	@Test
	public void play() throws Exception {
		Collector collector = new Collector();
		// External storage is marked mounted before the activity is set up, so storage checks made
		// during init already see a mounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class)
				.putExtra(ExampleGameActivity.COLLECTOR, collector.url());
		ActivityController<ExampleGameActivity> controller = Robolectric
				.buildActivity(ExampleGameActivity.class, intent).setup();
		ExampleGameActivity activity = controller.get();

		// The player allows the storage permission when the game asks for it.
		long end = System.currentTimeMillis() + 10000;
		// Polls every 50 ms for up to 10 s, because the permission request can come after setup
		// returns; if none comes, the run goes on and grants the permission anyway.
		while (shadowOf(activity).getLastRequestedPermission() == null
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		// The grant is recorded on the application before the callback is delivered, so a
		// permission check made while handling the callback sees it granted; 154 is the request
		// code the tracker's request carries.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(154, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});

		// identify (device), identify (user), login twice, user_count, level, custom, charge twice
		end = System.currentTimeMillis() + 20000;
		// Each pass idles the main looper so posted work runs; the loop ends at nine records or
		// after 20 s, whichever comes first, and the count is only printed.
		while (collector.records().size() < 9 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The activity is paused and stopped before the collector, so the onStop forwarded to the
		// tracker happens while the collector still listens.
		controller.pause().stop();
		collector.stop();
		System.out.println("collector received " + collector.records().size() + " records");
	}
}
