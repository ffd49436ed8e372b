package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the AdWords remarketing SDK, which TyrantdbGameTracker reaches by reflection: it
 * prints what it was given.
 */
public class AdWordsRemarketingReporter {

	public static void reportWithConversionId(Context context, String conversionId,
			Map<String, Object> customParameters) {
		// Reports nothing to Google, unlike the real reporter.
		System.out.println("AdWordsRemarketingReporter.reportWithConversionId " + conversionId + " "
				+ customParameters);
	}
}
