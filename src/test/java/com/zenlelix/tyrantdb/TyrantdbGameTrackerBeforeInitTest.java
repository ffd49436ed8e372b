/*
 * Two tests run in order and share one collector through a static field. a_ calls every public
 * method before any init, then tries inits that must be refused, and checks that getStartInfo
 * stays empty. It then makes one accepted init with an over-long channel and a null version. b_
 * runs on the tracker a_ started: invalid arguments and calls that need a user must send nothing.
 * Only onSecondActive may add a record.
 */
package com.zenlelix.tyrantdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import collector.Collector;

import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserSex;
import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserType;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Before init, and with bad input, the tracker only logs. The methods run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TyrantdbGameTrackerBeforeInitTest {

	/**
	 * Static so that b_ can count the record a_ caused, since JUnit builds a new instance for each
	 * test method.
	 */
	private static Collector collector;

	/**
	 * Calls every reporting method once with valid arguments, so the only reason left for a
	 * dropped call is the tracker's state.
	 */
	private static void callEverything(Activity activity) throws Exception {
		TyrantdbGameTracker.setUser("u", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 1, "n");
		TyrantdbGameTracker.setUserDeprecated("u", 1, 0, 1, "n");
		TyrantdbGameTracker.setLevel(1);
		TyrantdbGameTracker.setServer("s");
		TyrantdbGameTracker.onEvent("e", new JSONObject());
		TyrantdbGameTracker.onEventDeprecated("e", "{}");
		TyrantdbGameTracker.onChargeRequest("o", "p", 1, "CNY", 1, "card");
		TyrantdbGameTracker.onChargeSuccess("o");
		TyrantdbGameTracker.onChargeFail("o", "r");
		TyrantdbGameTracker.onChargeOnlySuccess("o", "p", 1, "CNY", 1, "card");
		TyrantdbGameTracker.onSecondActive();
		TyrantdbGameTracker.onReward(1, "r");
		TyrantdbGameTracker.onMissionStart("m", "t");
		TyrantdbGameTracker.onMissionFinish("m");
		TyrantdbGameTracker.onMissionFail("m", "r");
		TyrantdbGameTracker.onItemPurchase("i", 1, 1);
		TyrantdbGameTracker.onItemUse("i", 1);
		TyrantdbGameTracker.serverHealth(1, true, "c");
		TyrantdbGameTracker.onResume(activity);
		TyrantdbGameTracker.onStop(activity);
	}

	@Test
	public void a_callsBeforeInitAndRefusedInitsSendNothing() throws Exception {
		collector = new Collector();
		TyrantdbGameTracker.setHost(collector.url());
		TyrantdbGameTracker.setCustomEventHost(collector.url());
		// The identify found below reaches this collector, which shows the empty host was ignored
		// and the earlier URL kept.
		TyrantdbGameTracker.setHost("");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		callEverything(activity);
		// 257 characters: refused as an app id in the second init, and dropped as a channel at the
		// accepted init.
		char[] tooLong = new char[257];
		Arrays.fill(tooLong, 'a');
		// An empty app id, an over-long app id and a null context are each refused, so the calls
		// after them still find no started tracker.
		TyrantdbGameTracker.init(activity, "", "c", "1", false);
		TyrantdbGameTracker.init(activity, new String(tooLong), "c", "1", false);
		TyrantdbGameTracker.init(null, "app", "c", "1", false);
		callEverything(activity);
		assertTrue(TyrantdbGameTracker.getStartInfo().isEmpty());

		// Accepted even though the channel is too long and the version is null: the channel is
		// left out and the version becomes "unknown".
		TyrantdbGameTracker.init(activity, "app", new String(tooLong), null, false);
		// Waits up to 10 s, since the identify can arrive after init returns.
		Collector.Record identify = collector.await(r -> r.is("/identify", null), 10000);
		// Only appId is kept, because the dropped channel leaves no entry.
		assertEquals("[appId]", TyrantdbGameTracker.getStartInfo().keySet().toString());
		assertFalse(identify.json.getJSONObject("properties").has("channel"));
		assertEquals("unknown", identify.json.getJSONObject("properties").getString("ver"));
		// This init made no storage permission request.
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void b_badInputAndCallsBeforeSetUserSendNothing() throws Exception {
		// Each call from here to serverHealth breaks one rule: a null id or type, a negative age,
		// an empty id, a negative level, an empty server, a null or empty event name, a zero
		// amount, an empty or null order, a negative fifth argument, zero reward, an empty
		// mission, a negative price, a zero use count and a negative latency.
		TyrantdbGameTracker.setUser(null, TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 1, null);
		TyrantdbGameTracker.setUser("u", null, TGTUserSex.TGTSexMale, 1, null);
		TyrantdbGameTracker.setUser("u", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, -1, null);
		TyrantdbGameTracker.setUserDeprecated("", 1, 0, 1, null);
		TyrantdbGameTracker.setLevel(-1);
		TyrantdbGameTracker.setServer("");
		TyrantdbGameTracker.onEvent(null, null);
		TyrantdbGameTracker.onEventDeprecated("", null);
		TyrantdbGameTracker.onChargeRequest("o", "p", 0, "CNY", 1, "card");
		TyrantdbGameTracker.onChargeRequest("", "p", 1, "CNY", 1, "card");
		TyrantdbGameTracker.onChargeSuccess(null);
		TyrantdbGameTracker.onChargeOnlySuccess("o", "p", 1, "CNY", -1, "card");
		TyrantdbGameTracker.onReward(0, "r");
		TyrantdbGameTracker.onMissionStart("", "t");
		TyrantdbGameTracker.onItemPurchase("i", 1, -1);
		TyrantdbGameTracker.onItemUse("i", 0);
		TyrantdbGameTracker.serverHealth(-1, true, "c");
		// Valid, but each needs setUser first.
		TyrantdbGameTracker.setLevel(1);
		TyrantdbGameTracker.setServer("s");
		TyrantdbGameTracker.onChargeOnlySuccess("o", "p", 1, "CNY", 1, "card");
		TyrantdbGameTracker.onReward(1, "r");
		TyrantdbGameTracker.onMissionStart("m", "t");
		TyrantdbGameTracker.onItemUse("i", 1);

		// onSecondActive needs no user, so it is the one call here that sends.
		TyrantdbGameTracker.onSecondActive();
		assertNotNull(collector.await(r -> r.is("/event", "second_active"), 10000));
		// Two records: a_'s identify plus this second_active, so none of the calls above sent
		// anything.
		assertEquals(2, collector.records().size());
	}
}
