/*
 * Returns a random UUID for the install, kept in the default shared preferences under one key, and
 * creates and commits a new one when none is stored or the stored text fails the pattern.
 */
package com.evsanor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class InstallUUID {

	private static String KEY = "evsanor_install_uuid";
	private static String UUID_REGEX = "^[0-9a-fA-F-]{36}$";

	public static String getUUID(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Without preferences nothing is stored, so each call returns a different UUID.
		if (sp == null)
			return UUID.randomUUID().toString();
		String value = sp.getString(KEY, null);
		// The pattern accepts any 36 hex digits or dashes, without checking where the dashes fall.
		if (value != null && value.matches(UUID_REGEX))
			return value;
		value = UUID.randomUUID().toString();
		sp.edit().putString(KEY, value).commit();
		return value;
	}
}
