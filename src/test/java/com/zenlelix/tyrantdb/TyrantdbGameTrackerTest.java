/*
 * One tracker per process is set up once by started(), which every test calls first, and the
 * static fields keep what that setup saw. started() prepares a mounted card, the ANDROID_ID
 * "abc123", an advertising id and an earlier first-open time. It points both hosts at the
 * collector, inits, grants the storage request, waits for the device identify and logs in
 * "player". Records pile up across the run, so tests pick records by content, and counts hold only
 * for this name order.
 */
package com.zenlelix.tyrantdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import collector.Collector;

import com.evsanor.util.InstallUUID;
import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserSex;
import com.zenlelix.tyrantdb.TyrantdbGameTracker.TGTUserType;
import com.zenlelix.tyrantdb.util.AdvertisingIdClientTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The tracker is one per process: the first test starts it, and every test reads what the
 * collector received. The methods run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TyrantdbGameTrackerTest {

	/**
	 * Given to installPlayServices as the advertising id and expected back as device_id2.
	 */
	private static final String AAID = "38400000-8cf0-11bd-b23e-10b96e40000d";

	/**
	 * Null until started() has run once; every other static field below is filled in by that same
	 * call.
	 */
	private static Collector collector;
	private static Application application;
	private static Activity activity;
	/**
	 * The request seen after init, checked by g02.
	 */
	private static ShadowActivity.PermissionsRequest permissionRequest;
	/**
	 * Records present once the request was seen but before it was answered.
	 */
	private static int sentBeforeAnswer;
	private static Collector.Record deviceIdentify;
	/**
	 * What System.out received during the first init only.
	 */
	private static String initOutput;

	private static void started() throws Exception {
		if (collector != null) {
			return;
		}
		collector = new Collector();
		application = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Six characters, so the device identify becomes "0000000000abc123", padded with ten zeros
		// to sixteen (see g01).
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
		AdvertisingIdClientTest.installPlayServices(application, AAID);
		// bindService then calls onServiceConnected at once, so the advertising-id lookup gets its
		// binder without waiting out its timeout.
		shadowOf(application).setBindServiceCallsOnServiceConnectedDirectly(true);
		// Opened earlier today: this init is the second login of the day.
		PreferenceManager.getDefaultSharedPreferences(application).edit()
				.putLong("__TyrantdbGameTracker_FirstOpenTime__", System.currentTimeMillis() - 1000).commit();
		TyrantdbGameTracker.setHost(collector.url());
		// Custom events arrive under /ce/custom, kept apart from the /event records of the main
		// host (see g06).
		TyrantdbGameTracker.setCustomEventHost(collector.url() + "ce/");
		activity = Robolectric.buildActivity(Activity.class).setup().get();

		initOutput = printedBy(() -> TyrantdbGameTracker.init(activity, "test-app", "test-channel", "1.0-test", true));
		// A second init with other values; g01 still finding test-app and test-channel shows it is
		// ignored once the tracker is running.
		TyrantdbGameTracker.init(activity, "other-app", "other-channel", "2.0", false);

		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for up to 10 s, because the request can come after init returns.
		while (shadowOf(activity).getLastRequestedPermission() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		permissionRequest = shadowOf(activity).getLastRequestedPermission();
		// The 200 ms pause lets anything sent without an answer reach the collector before the
		// count, which g02 expects to be 0.
		Thread.sleep(200);
		sentBeforeAnswer = collector.records().size();
		// Granted on the application before the callback, so the tracker's check after the answer
		// sees the permission.
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Answers with the request code and permission list the tracker itself used.
		TyrantdbGameTracker.onRequestPermissionsResult(154, permissionRequest.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Well within the 60 s that init would wait without an answer.
		deviceIdentify = collector.await(r -> r.is("/identify", null)
				&& r.json.toString().contains("\"identifyType\":\"mobile\",\"device\":\"Android\",\"channel\""), 10000);
		// Logs in "player" once, so that user-bound calls in later tests have a user; g03 counts
		// it as the first user.
		setUser("player");
	}

	private static void setUser(String userId) throws Exception {
		// Returns only after the login record for userId arrives, so records a test triggers
		// afterwards come after it.
		TyrantdbGameTracker.setUser(userId, TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexFemale, 30, null);
		assertNotNull(event("login", r -> userId.equals(r.json.getString("identify"))));
	}

	/**
	 * What the ad-network stand-ins print while calls runs.
	 */
	private static String printedBy(Runnable calls) {
		// Swaps System.out for a buffer and restores it in finally, even if calls throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each println land in the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			calls.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * Unlike Predicate, this lets the JSON getters in lambdas throw checked exceptions.
	 */
	private interface Match {
		boolean test(Collector.Record record) throws Exception;
	}

	/**
	 * The first event of this name whose record matches, waiting for it.
	 */
	private static Collector.Record event(String name, Match match) throws Exception {
		// A record that makes match throw, for example a missing JSON key, counts as no match
		// instead of failing the wait.
		Predicate<Collector.Record> predicate = r -> {
			try {
				return r.is("/event", name) && match.test(r);
			} catch (Exception e) {
				return false;
			}
		};
		// Waits up to 10 s; callers that need the record check it with assertNotNull.
		return collector.await(predicate, 10000);
	}

	private static JSONObject properties(String name, Match match) throws Exception {
		Collector.Record record = event(name, match);
		// The event name is the assertion message, so a timeout names the missing event.
		assertNotNull(name, record);
		return record.json.getJSONObject("properties");
	}

	/**
	 * Looks only at records already received, without waiting, so it proves absence just for what
	 * has arrived so far.
	 */
	private static boolean sent(String name, Match match) throws Exception {
		for (Collector.Record record : collector.records()) {
			if (record.is("/event", name) && match.test(record)) {
				return true;
			}
		}
		return false;
	}

	private static String identifyType(Collector.Record record) throws Exception {
		return record.json.getJSONObject("properties").getString("identifyType");
	}

	/**
	 * Each event tied to a user is expected twice: once with identifyType "user" and once with
	 * "mobile".
	 */
	private static void sentOnBothTrackers(String name, Match match) throws Exception {
		assertNotNull(event(name, r -> match.test(r) && "user".equals(identifyType(r))));
		assertNotNull(event(name, r -> match.test(r) && "mobile".equals(identifyType(r))));
	}

	@Test
	public void g01_initSendsTheDeviceIdentifyOnce() throws Exception {
		started();
		JSONObject properties = deviceIdentify.json.getJSONObject("properties");
		assertEquals("0000000000abc123", deviceIdentify.json.getString("identify"));
		// The index is "game_analysis-" followed by the accepted app id.
		assertEquals("game_analysis-test-app", deviceIdentify.json.getString("index"));
		assertEquals("test-channel", properties.getString("channel"));
		assertTrue(properties.getInt("width") >= properties.getInt("height"));
		assertEquals("Android 15", properties.getString("system_version"));
		assertEquals("1.0-test", properties.getString("ver"));
		assertEquals(AAID, properties.getString("device_id2"));
		assertEquals("abc123", properties.getString("device_id3"));
		assertEquals(InstallUUID.getUUID(application), properties.getString("install_uuid"));
		// These values depend on the runtime environment, so only their presence is checked.
		for (String key : new String[] {"device_name", "provider", "network", "ga_ver", "persist_uuid"}) {
			assertTrue(key, properties.has(key));
		}
		Map<String, String> info = TyrantdbGameTracker.getStartInfo();
		assertEquals("test-app", info.get("appId"));
		assertEquals("test-channel", info.get("channel"));
	}

	@Test
	public void g02_initAsksForStorageAndWaitsForTheAnswer() throws Exception {
		started();
		// The tracker asked with request code 154 for the storage permission.
		assertEquals(154, permissionRequest.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionRequest.requestedPermissions[0]);
		// 0 means nothing was sent between the request and the answer.
		assertEquals(0, sentBeforeAnswer);
		assertNotNull(deviceIdentify);
	}

	@Test
	public void g03_setUserIdentifiesAndLogsInOnBothTrackers() throws Exception {
		started();
		// A new user id, so the count below includes it.
		setUser("player-g3");
		Collector.Record identify = collector.await(r -> r.is("/identify", null)
				&& "player-g3".equals(r.json.optString("identify")), 10000);
		JSONObject properties = identify.json.getJSONObject("properties");
		assertEquals("user", properties.getString("identifyType"));
		// A null name becomes "undefined"; Registered and Female become user_type 1 and user_sex
		// 1.
		assertEquals("undefined", properties.getString("user_name"));
		assertEquals(1, properties.getInt("user_type"));
		assertEquals(1, properties.getInt("user_sex"));
		// The user identify carries the device's padded ANID, linking the two trackers.
		assertEquals("0000000000abc123", properties.getString("mobile_identify"));
		assertEquals("player-g3", properties(
				"login", r -> "mobile".equals(identifyType(r)) && r.json.toString().contains("player-g3"))
				.getString("user_id"));
		// player and player-g3 are the first two users on this device.
		assertNotNull(collector.await(r -> r.json.toString().contains("\"user_count\":2"), 10000));
	}

	@Test
	public void g04_setLevelSendsCostTimeForAStepOfOne() throws Exception {
		started();
		setUser("player-g4");
		// -1 is refused and sends no level record (see the last check).
		TyrantdbGameTracker.setLevel(-1);
		TyrantdbGameTracker.setLevel(1);
		// Level 1 is the first level set for player-g4, and its record has no cost_time.
		assertFalse(properties("level", r -> r.json.toString().contains("\"level\":1")).has("cost_time"));
		// After 1.1 s, the step from 1 to 2 reports cost_time of at least 1, so cost_time is in
		// seconds.
		Thread.sleep(1100);
		TyrantdbGameTracker.setLevel(2);
		assertTrue(properties("level", r -> r.json.toString().contains("\"level\":2")).getLong("cost_time") >= 1);
		// A jump from 2 to 4 is not a step of one, so it carries no cost_time.
		TyrantdbGameTracker.setLevel(4);
		assertFalse(properties("level", r -> r.json.toString().contains("\"level\":4")).has("cost_time"));
		assertFalse(sent("level", r -> r.json.toString().contains("\"level\":-1")));
	}

	@Test
	public void g05_setServerSendsServer() throws Exception {
		started();
		TyrantdbGameTracker.setServer("s1");
		// The first server record goes out on the user tracker.
		assertEquals("user", properties("server", r -> true).getString("identifyType"));
	}

	@Test
	public void g06_onEventSendsCustomToTheCustomHost() throws Exception {
		started();
		TyrantdbGameTracker.onEvent("open_shop", new JSONObject().put("shop", "gems"));
		// "{not json" can't be parsed, so this call sends nothing (checked last).
		TyrantdbGameTracker.onEventDeprecated("bad_json", "{not json");
		TyrantdbGameTracker.onEventDeprecated("close_shop", "{\"shop\":\"gems\"}");
		for (String code : new String[] {"open_shop", "close_shop"}) {
			// Custom events come as event name "custom", with the code set to the given name.
			Collector.Record record = collector.await(r -> r.is("/ce/custom", "custom")
					&& code.equals(r.json.optJSONObject("properties").optString("code")), 10000);
			JSONObject properties = record.json.getJSONObject("properties");
			// The given object arrives under props, with the channel from init added beside it.
			assertEquals("gems", properties.getJSONObject("props").getString("shop"));
			assertEquals("test-channel", properties.getString("channel"));
			assertFalse(record.json.has("module"));
		}
		assertFalse(collector.records().toString().contains("bad_json"));
	}

	@Test
	public void g07_aRequestedOrderThatSucceedsIsCharged() throws Exception {
		started();
		// A null currency is sent as "undefined"; the first charge record, read below, is o1's.
		TyrantdbGameTracker.onChargeRequest("o1", "gems", 648, null, 60, "card");
		TyrantdbGameTracker.onChargeSuccess("o1");
		sentOnBothTrackers("charge", r -> r.json.toString().contains("\"order_id\":\"o1\""));
		assertEquals("undefined", properties("charge", r -> true).getString("currency_type"));

		// A failed order, a repeat of the last order and one past 100 open orders send nothing.
		TyrantdbGameTracker.onChargeRequest("o2", "gems", 648, "CNY", 60, "card");
		// This failure is what keeps the success of o2 right after it from sending a charge.
		TyrantdbGameTracker.onChargeFail("o2", "cancelled");
		TyrantdbGameTracker.onChargeSuccess("o2");
		TyrantdbGameTracker.onChargeRequest("o1", "gems", 648, "CNY", 60, "card");
		TyrantdbGameTracker.onChargeSuccess("o1");
		for (int i = 0; i < 100; i++) {
			// open-0 to open-99 stay open, which makes 100 open orders.
			TyrantdbGameTracker.onChargeRequest("open-" + i, "gems", 1, "CNY", 0, "card");
		}
		// o3 comes with 100 orders already open, so it is not kept and its success sends nothing.
		TyrantdbGameTracker.onChargeRequest("o3", "gems", 648, "CNY", 60, "card");
		TyrantdbGameTracker.onChargeSuccess("o3");
		// open-0 was kept before the limit was reached, so it still charges.
		TyrantdbGameTracker.onChargeSuccess("open-0");
		sentOnBothTrackers("charge", r -> r.json.toString().contains("open-0"));
		assertFalse(sent("charge", r -> r.json.toString().matches(".*\"o(2|3)\".*")));
		// Four records: o1 and open-0, each once on both trackers; o2, the repeated o1 and o3 add
		// none.
		assertEquals(4, collector.records().stream().filter(r -> r.is("/event", "charge")).count());
		// Failing the 99 orders still open empties the open list again.
		for (int i = 1; i < 100; i++) {
			TyrantdbGameTracker.onChargeFail("open-" + i, null);
		}
	}

	@Test
	public void g08_onChargeOnlySuccessChargesAtOnceButNotARepeat() throws Exception {
		started();
		TyrantdbGameTracker.onChargeOnlySuccess("p1", "gems", 100, "CNY", 10, null);
		TyrantdbGameTracker.onChargeOnlySuccess("p1", "gems", 100, "CNY", 10, null);
		// A null order id is sent as "undefined", and a null last argument is accepted.
		TyrantdbGameTracker.onChargeOnlySuccess(null, "gems", 100, "CNY", 10, null);
		sentOnBothTrackers("charge", r -> r.json.toString().contains("\"order_id\":\"undefined\""));
		// Two records containing p1 means one charge on each tracker; the repeat added nothing.
		assertEquals(2, collector.records().stream().filter(
				r -> r.is("/event", "charge") && r.json.toString().contains("\"p1\"")).count());
	}

	@Test
	public void g09_adNetworksHearOfInitUserAndCharge() throws Exception {
		started();
		// The first init's output shows the ad networks started with their config ids.
		assertTrue(initOutput.contains("InMobi.setLogLevel DEBUG"));
		assertTrue(initOutput.contains("InMobi.initialize " + TyrantdbGameTrackerConfig.inmobiID));
		assertTrue(initOutput.contains("reportWithConversionId " + TyrantdbGameTrackerConfig.activateConversionID
				+ " " + TyrantdbGameTrackerConfig.activateLabel + " 0 true"));
		assertTrue(initOutput.contains("reportWithConversionId " + TyrantdbGameTrackerConfig.secondLoginConversionID));
		assertTrue(initOutput.contains("UnityAdsInstallTracking.track " + TyrantdbGameTrackerConfig.unity3dAdsGameId));

		String reports = printedBy(() -> {
			// Anonymous with age 0 is accepted, unlike the negative age refused before init.
			TyrantdbGameTracker.setUser("player-g9", TGTUserType.TGTTypeAnonymous, TGTUserSex.TGTSexMale, 0, "g9");
			TyrantdbGameTracker.chargeTo3rd("o9", 648, "CNY", "card");
		});
		assertTrue(reports.contains("reportWithConversionId " + TyrantdbGameTrackerConfig.userConversionID));
		assertTrue(reports.contains("InMobiAnalytics.reportCustomGoal createUser"));
		// chargeTo3rd's 648 is reported as 6.48, the amount divided by 100.
		assertTrue(reports.contains("reportWithConversionId " + TyrantdbGameTrackerConfig.chargeConversionID
				+ " " + TyrantdbGameTrackerConfig.chargeLabel + " 6.48 true"));
		assertTrue(reports.contains("AdWordsRemarketingReporter.reportWithConversionId "
				+ TyrantdbGameTrackerConfig.chargeConversionID + " {action_type=charge, value=6.48}"));
		assertTrue(reports.contains("InMobiAnalytics.reportCustomGoal charge"));
	}

	@Test
	public void g10_onSecondActiveSendsSecondActive() throws Exception {
		started();
		TyrantdbGameTracker.onSecondActive();
		// The first second_active record goes out on the device tracker.
		assertEquals("mobile", properties("second_active", r -> true).getString("identifyType"));
	}

	@Test
	public void g11_onRewardSendsReward() throws Exception {
		started();
		// A zero amount is refused, so the first reward record is the 5; a null reason becomes
		// "undefined".
		TyrantdbGameTracker.onReward(0, "nothing");
		TyrantdbGameTracker.onReward(5, null);
		JSONObject properties = properties("reward", r -> true);
		assertEquals(5, properties.getLong("virtual_currency_amount"));
		assertEquals("undefined", properties.getString("reason"));
	}

	@Test
	public void g12_missionsSendStartThenFinishOrFailWithCost() throws Exception {
		started();
		// A mission that never started sends no finish (checked last).
		TyrantdbGameTracker.onMissionFinish("never-started");
		TyrantdbGameTracker.onMissionStart("m1", null);
		TyrantdbGameTracker.onMissionStart("m2", "boss");
		// After 1.1 s, the finish of m1 reports a cost of at least 1, so cost is in seconds.
		Thread.sleep(1100);
		TyrantdbGameTracker.onMissionFinish("m1");
		TyrantdbGameTracker.onMissionFail("m2", "died");
		assertEquals("undefined", properties("mission_start", r -> r.json.toString().contains("m1"))
				.getString("mission_type"));
		assertTrue(properties("mission_finish", r -> true).getLong("cost") >= 1);
		JSONObject fail = properties("mission_fail", r -> true);
		assertEquals("died", fail.getString("reason"));
		// The fail record keeps the mission_type given when m2 started, "boss", alongside its own
		// reason.
		assertEquals("boss", fail.getString("mission_type"));
		assertFalse(fail.has("date"));
		assertFalse(sent("mission_finish", r -> r.json.toString().contains("never-started")));
	}

	@Test
	public void g13_itemsSendPurchaseAndUse() throws Exception {
		started();
		// The zero in the second argument is refused, so only the second purchase sends.
		TyrantdbGameTracker.onItemPurchase("sword", 0, 10);
		TyrantdbGameTracker.onItemPurchase("sword", 1, 10);
		TyrantdbGameTracker.onItemUse("potion", 2);
		assertEquals(10, properties("item_purchase", r -> true).getLong("cost"));
		assertEquals(2, properties("item_use", r -> true).getInt("count"));
		// One record in total: a purchase goes out on a single tracker.
		assertEquals(1, collector.records().stream().filter(r -> r.is("/event", "item_purchase")).count());
	}

	@Test
	public void g14_serverHealthGoesToTheDeviceTrackerWithTheUser() throws Exception {
		started();
		// A null code is sent as "undefined".
		TyrantdbGameTracker.serverHealth(120, false, null);
		Collector.Record record = event("server_health", r -> true);
		// The record's identify is the device's padded ANID, while the user is carried in
		// user_identify.
		assertEquals("0000000000abc123", record.json.getString("identify"));
		JSONObject properties = record.json.getJSONObject("properties");
		assertEquals("undefined", properties.getString("code"));
		assertTrue(properties.has("user_identify"));
	}

	@Test
	public void g15_playGameOnlyAfterEveryActivityStoppedFor30s() throws Exception {
		started();
		// Another instance of the same class, resumed before the first one stops.
		Activity second = Robolectric.buildActivity(Activity.class).get();
		// Two activities resumed, so one stop leaves one still running.
		TyrantdbGameTracker.onResume(activity);
		TyrantdbGameTracker.onResume(second);
		TyrantdbGameTracker.onStop(activity);
		// 31 s after the first stop, nothing is sent while the second is still running.
		Thread.sleep(31000);
		assertFalse(sent("play_game", r -> true));

		// Play time runs from the resumes to this stop, about 31 s, which the last check expects.
		TyrantdbGameTracker.onStop(second);
		Thread.sleep(29000);
		// At 29 s after the last stop nothing is sent yet; the wait of up to 10 s inside
		// sentOnBothTrackers spans the 30 s mark.
		assertFalse(sent("play_game", r -> true));
		sentOnBothTrackers("play_game", r -> r.json.getJSONObject("properties").getLong("play_time") >= 31);
	}
}
