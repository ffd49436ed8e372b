/*
 * Acts out a reinstall. The preferences are empty, but the SD-card file already holds under KEY a
 * Base64-encoded, Java-serialised HashSet of 99 user ids. After init, setUser is called with one
 * known id and two new ones. That must send exactly one user_count record, with 100. Both the
 * preferences and the card must then hold the same saved set of 100 ids, with new-1 in it and
 * new-2 not.
 */
package com.zenlelix.tyrantdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import collector.Collector;

import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserSex;
import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserType;
import com.zenlelix.util.SDStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TyrantdbGameTrackerLoggedUsersTest {

	/**
	 * The key embeds the app id "app" passed to init below, and the file name passed to SDStorage
	 * is the one the tracker reads.
	 */
	private static final String KEY = "__TyrantdbGameTracker_app_LoggedUsers__";

	@Test
	public void loggedUsersOutliveTheReinstallAndStopAt100() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both the mounted state and the permission are needed, or SDStorage neither reads nor
		// writes.
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A reinstall cleared the preferences; the SD card still knows 99 users.
		HashSet<String> users = new HashSet<String>();
		for (int i = 0; i < 99; i++) {
			users.add("earlier-" + i);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Serialised and then Base64-encoded with DEFAULT flags, the same format decoded at the
		// end.
		new ObjectOutputStream(bytes).writeObject(users);
		SDStorage storage = new SDStorage("__TyrantdbGameTracker__", application);
		storage.writeProperties(KEY, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));

		Collector collector = new Collector();
		TyrantdbGameTracker.setHost(collector.url());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TyrantdbGameTracker.init(activity, "app", null, null, false);
		// earlier-0 is already in the set, so the count stays at 99; new-1 makes 100 and sends
		// user_count 100; new-2 would be the 101st, so it is not added and sends no second count.
		for (String user : new String[] {"earlier-0", "new-1", "new-2"}) {
			TyrantdbGameTracker.setUser(user, TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 1, null);
		}
		// Its record serves as a marker: once it arrives, the records from the setUser calls above
		// are counted.
		TyrantdbGameTracker.onSecondActive();
		assertNotNull(collector.await(r -> r.is("/event", "second_active"), 10000));
		assertEquals(1, collector.records().stream().filter(r -> r.json.toString().contains("user_count")).count());
		// A timeout of 0 only checks the records already there.
		assertNotNull(collector.await(r -> r.json.toString().contains("\"user_count\":100"), 0));

		String saved = PreferenceManager.getDefaultSharedPreferences(application).getString(KEY, null);
		// The preferences and the card hold the same encoded string, so the card was rewritten
		// along with the preferences.
		assertEquals(saved, storage.readValue(KEY));
		HashSet<?> kept = (HashSet<?>) new ObjectInputStream(
				new ByteArrayInputStream(Base64.decode(saved, Base64.DEFAULT))).readObject();
		assertEquals(100, kept.size());
		assertTrue(kept.contains("new-1"));
		assertFalse(kept.contains("new-2"));
	}
}
