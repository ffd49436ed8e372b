/*
 * Checks SDStorage on its own and as the backup store behind Tyrantdb's saved identify. The first
 * test clears the default shared preferences after an identify and shows that a new instance still
 * finds the identify, reuses it in autoIdentify, and loses it only after clearIdentify. The second
 * test writes under each storage state and shows that values are kept only when external storage
 * is mounted and the write permission is granted.
 */
package com.zenlelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import collector.Collector;

import com.zenlelix.tyrantdb.Tyrantdb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDStorageTest {

	@Test
	public void identifyOutlivesClearedPreferencesUntilCleared() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Collector collector = new Collector();
		Tyrantdb.setHost(collector.url());

		Tyrantdb first = new Tyrantdb();
		first.setAccount(application, "acc", "mod", "cat", false);
		first.identify("player-7");
		// commit clears the preferences synchronously, so the next setAccount must find the
		// identify in SD storage.
		PreferenceManager.getDefaultSharedPreferences(application).edit().clear().commit();

		Tyrantdb second = new Tyrantdb();
		second.setAccount(application, "acc", "mod", "cat", false);
		assertTrue(second.hasSavedIdentify());
		assertEquals("player-7", second.getSavedIdentify());
		second.autoIdentify(new org.json.JSONObject().put("level", 3));
		assertEquals("player-7", second.getIdentify());
		// Even with a reused identify, autoIdentify with properties posts an identify that carries
		// them.
		assertNotNull(collector.await(r -> r.is("/identify", null) && r.json.has("properties"), 5000));

		second.clearIdentify();
		Tyrantdb third = new Tyrantdb();
		third.setAccount(application, "acc", "mod", "cat", false);
		// After clearIdentify the value is gone from both stores, so a new instance finds nothing.
		assertFalse(third.hasSavedIdentify());
		collector.stop();
	}

	@Test
	public void unavailableStorageReadsNullAndKeepsNothing() {
		Application application = RuntimeEnvironment.getApplication();
		SDStorage storage = new SDStorage("__test__", application);

		// Not mounted.
		storage.writeProperties("key", "value");
		assertNull(storage.readValue("key"));

		// Mounted, but without the permission.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage.writeProperties("key", "value");
		assertNull(storage.readValue("key"));

		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		storage.writeProperties("key", "value");
		storage.writeProperties("other", "kept");
		// A second SDStorage with the same name reads the value back, so values live on storage
		// and not in the instance.
		assertEquals("value", new SDStorage("__test__", application).readValue("key"));
		// Writing null removes the key.
		storage.writeProperties("key", null);
		assertNull(storage.readValue("key"));
		// Cleaning an absent key is harmless and leaves other keys in place.
		storage.cleanValue("missing");
		assertEquals("kept", storage.readValue("other"));
	}
}
