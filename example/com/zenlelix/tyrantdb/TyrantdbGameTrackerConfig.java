/*
 * Holds the ad-network ids as public static strings that the tracker looks up by class and field
 * name. Moving the class or renaming a field therefore stops the lookup from finding it, and test
 * g09 checks that each id turns up in what the ad-network calls print.
 */
package com.zenlelix.tyrantdb;

/**
 * The example game's optional config: made-up ad-network ids that init, setUser and chargeTo3rd
 * read by reflection.
 */
public class TyrantdbGameTrackerConfig {

	public static String inmobiID = "example-inmobi-id";
	public static String activateConversionID = "example-activate-conversion";
	public static String activateLabel = "example-activate-label";
	public static String secondLoginConversionID = "example-second-login-conversion";
	public static String secondLoginLabel = "example-second-login-label";
	public static String unity3dAdsGameId = "example-unity-game";
	public static String userConversionID = "example-user-conversion";
	public static String userLabel = "example-user-label";
	public static String chargeConversionID = "example-charge-conversion";
	public static String chargeLabel = "example-charge-label";
}
