package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Stand-in for the AdWords conversion-tracking SDK, which TyrantdbGameTracker reaches by
 * reflection: it prints what it was given.
 */
public class AdWordsConversionReporter {

	public static void reportWithConversionId(Context context, String conversionId, String label,
			String value, boolean repeatable) {
		// Sends no conversion to Google, unlike the real reporter.
		System.out.println("AdWordsConversionReporter.reportWithConversionId " + conversionId + " "
				+ label + " " + value + " " + repeatable);
	}
}
