package com.inmobi.commons;

import android.content.Context;

/**
 * Stand-in for the InMobi SDK, which TyrantdbGameTracker reaches by reflection: it prints what it
 * was given.
 */
public class InMobi {

	public enum LOG_LEVEL {
		DEBUG
	}

	public static void setLogLevel(LOG_LEVEL level) {
		System.out.println("InMobi.setLogLevel " + level);
	}

	public static void initialize(Context context, String appId) {
		// Initializes nothing, unlike the real SDK.
		System.out.println("InMobi.initialize " + appId);
	}
}
