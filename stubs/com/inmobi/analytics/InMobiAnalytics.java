package com.inmobi.analytics;

/**
 * Stand-in for InMobi's analytics SDK, which TyrantdbGameTracker reaches by reflection: it prints
 * what it was given.
 */
public class InMobiAnalytics {

	public static void reportCustomGoal(String goal) {
		// Records no goal, unlike the real SDK.
		System.out.println("InMobiAnalytics.reportCustomGoal " + goal);
	}
}
