package com.unity3d.ads.installtracking;

import android.app.Activity;

/**
 * Stand-in for Unity Ads' install tracking, which TyrantdbGameTracker reaches by reflection: it
 * prints what it was given.
 */
public class UnityAdsInstallTracking {

	public static void track(Activity activity, String gameId) {
		System.out.println("UnityAdsInstallTracking.track " + gameId);
	}
}
