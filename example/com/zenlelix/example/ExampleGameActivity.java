/*
 * Hooks the tracker into an activity. onCreate points both the event host and the custom-event
 * host at the collector URL from the intent, starts the tracker and then reports a user, a level,
 * a custom event and one charge. onResume, onStop and the permission callback are forwarded, so
 * the tracker sees the activity's lifecycle and the answer to its storage request.
 */
package com.zenlelix.example;

import android.app.Activity;
import android.os.Bundle;

import com.zenlelix.tyrantdb.TyrantdbGameTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small game that reports to the collector named by its intent extra COLLECTOR.
 */
public class ExampleGameActivity extends Activity {

	public static final String COLLECTOR = "collector";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String collector = getIntent().getStringExtra(COLLECTOR);
		// Both hosts are set before init, since init already sends the device identify.
		TyrantdbGameTracker.setHost(collector);
		TyrantdbGameTracker.setCustomEventHost(collector);
		TyrantdbGameTracker.init(this, "example-game", "example-channel", "1.0.0", true);

		// setLevel, the custom event and the charge below come after setUser, because the tracker
		// drops these calls while no user is set.
		TyrantdbGameTracker.setUser("player-1", TyrantdbGameTracker.TGTUserType.TGTTypeRegistered,
				TyrantdbGameTracker.TGTUserSex.TGTSexFemale, 20, "Player One");
		TyrantdbGameTracker.setLevel(1);
		try {
			TyrantdbGameTracker.onEvent("open_shop", new JSONObject().put("shop", "gems"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The charge is requested and then reported successful under the same order id "order-1",
		// which is what makes the tracker send a charge record; chargeTo3rd reports the same 648
		// to the ad networks named in the config.
		TyrantdbGameTracker.onChargeRequest("order-1", "gems", 648, "CNY", 60, "card");
		TyrantdbGameTracker.onChargeSuccess("order-1");
		TyrantdbGameTracker.chargeTo3rd("order-1", 648, "CNY", "card");
	}

	@Override
	protected void onResume() {
		super.onResume();
		TyrantdbGameTracker.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TyrantdbGameTracker.onStop(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the tracker handles the answer; super is not called.
		TyrantdbGameTracker.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
