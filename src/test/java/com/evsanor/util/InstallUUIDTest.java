/*
 * Checks that InstallUUID.getUUID makes a UUID-shaped id, stores it in the default shared
 * preferences under evsanor_install_uuid and returns the same value on later calls. It also checks
 * that a stored value that is not UUID-shaped is replaced and the new value saved.
 */
package com.evsanor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallUUIDTest {

	@Test
	public void keepsOneIdPerInstallAndReplacesABadOne() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String id = InstallUUID.getUUID(context);
		assertTrue(id.matches("[0-9a-f-]{36}"));
		assertEquals(id, InstallUUID.getUUID(context));
		// Reading the preference directly shows the id is saved, not only held in memory.
		assertEquals(id, pref.getString("evsanor_install_uuid", null));

		// commit writes at once, so the next getUUID reads the bad value and has to replace it.
		pref.edit().putString("evsanor_install_uuid", "not-a-uuid").commit();
		String replaced = InstallUUID.getUUID(context);
		assertNotEquals("not-a-uuid", replaced);
		assertEquals(replaced, pref.getString("evsanor_install_uuid", null));
	}
}
