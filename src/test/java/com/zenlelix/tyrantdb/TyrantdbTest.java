/*
 * Exercises Tyrantdb under Robolectric against a local Collector HTTP server. Each test sets up an
 * account, drives identify, alias, event or custom calls, then waits on the collector for the
 * matching POST and checks its decoded JSON fields. Persistence is read back from the default
 * shared preferences and from an SDStorage, both under KEY. Counting collector.records() after a
 * last awaited request shows that refused or ignored calls posted nothing, since the tests rely on
 * requests arriving in order.
 */
package com.zenlelix.tyrantdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import collector.Collector;

import com.zenlelix.util.SDStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TyrantdbTest {

	/**
	 * Key under which the identify for account "acc" and category "cat" is saved, both in the
	 * default shared preferences and in the "__tyrantdb_sdstorage__" SDStorage, as the identify
	 * and clear tests read it back.
	 */
	private static final String KEY = "__tyrantdb__acc__cat__0__";

	private Application application;
	private Collector collector;
	private Tyrantdb tyrantdb;

	@Before
	public void start() throws Exception {
		application = RuntimeEnvironment.getApplication();
		// SDStorage keeps values only while external storage is mounted and the write permission
		// is granted (see SDStorageTest), so both are set before any Tyrantdb saves an identify.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		collector = new Collector();
		// setHost and setCustomEventHost are static, so every Tyrantdb in the run posts to this
		// collector, including instances made inside tests. aFullQueueOf500IsDropped changes the
		// host, and the next test's start points it back here.
		Tyrantdb.setHost(collector.url());
		Tyrantdb.setCustomEventHost(collector.url() + "ce/");
		tyrantdb = new Tyrantdb();
		// With debug false the index is plain "acc"; the first test shows that debug true turns it
		// into "acc-debug".
		tyrantdb.setAccount(application, "acc", "mod", "cat", false);
	}

	@After
	public void stop() {
		collector.stop();
	}

	/**
	 * Reads what Tyrantdb saved in the default shared preferences, giving null when the key is
	 * absent.
	 */
	private String saved(String key) {
		return PreferenceManager.getDefaultSharedPreferences(application).getString(key, null);
	}

	@Test
	public void setAccountRefusesEmptyAccountCatogeryOrContext() throws Exception {
		Tyrantdb debug = new Tyrantdb();
		// An empty module is accepted: the identify still goes out, with index "acc-debug" and no
		// module field.
		debug.setAccount(application, "acc", "", "cat", true);
		assertEquals("acc", debug.getAccount());
		debug.identify("debug-user");
		Collector.Record record = collector.await(r -> r.is("/identify", null), 5000);
		assertEquals("acc-debug", record.json.getString("index"));
		assertFalse(record.json.has("module"));

		// An empty account, a null category or a null context each makes setAccount refuse.
		// getAccount then stays null, and identify and event send and save nothing.
		Tyrantdb noAccount = new Tyrantdb();
		noAccount.setAccount(application, "", "mod", "cat", false);
		Tyrantdb noCatogery = new Tyrantdb();
		noCatogery.setAccount(application, "acc", "mod", null, false);
		Tyrantdb noContext = new Tyrantdb();
		noContext.setAccount(null, "acc", "mod", "cat", false);
		for (Tyrantdb refused : new Tyrantdb[] {noAccount, noCatogery, noContext}) {
			assertNull(refused.getAccount());
			refused.identify("nobody");
			refused.event("nothing");
			assertFalse(refused.hasSavedIdentify());
		}
		tyrantdb.identify("marker");
		collector.await(r -> "marker".equals(r.json.optString("identify")), 5000);
		// Two records, the debug identify and the marker, show that the refused instances posted
		// nothing before the marker arrived.
		assertEquals(2, collector.records().size());
	}

	@Test
	public void identifySendsPropertiesAndKeepsTheIdentify() throws Exception {
		// identify with properties, ip and a timestamp string sends all of them together with the
		// module, and saves the identify in both stores.
		tyrantdb.identify("player-1", new JSONObject().put("level", 2), "10.0.0.1", "1700000000");
		Collector.Record record = collector.await(r -> r.is("/identify", null), 5000);
		assertEquals("player-1", record.json.getString("identify"));
		assertEquals("acc", record.json.getString("index"));
		assertEquals(2, record.json.getJSONObject("properties").getInt("level"));
		assertEquals("10.0.0.1", record.json.getString("ip"));
		assertEquals("1700000000", record.json.getString("timestamp"));
		assertEquals("mod", record.json.getString("module"));
		assertEquals("player-1", saved(KEY));
		assertEquals("player-1", new SDStorage("__tyrantdb_sdstorage__", application).readValue(KEY));

		// The same identify again sends nothing without properties; setProperties sends them.
		tyrantdb.identify("player-1");
		tyrantdb.setProperties(new JSONObject().put("vip", true));
		assertNotNull(collector.await(r -> r.json.toString().contains("vip"), 5000));
		// Only the first identify and setProperties posted; a repeated identify post would have
		// made three records.
		assertEquals(2, collector.records().size());
	}

	@Test
	public void autoIdentifyReusesTheSavedIdentifyElseANewUuid() throws Exception {
		// Robolectric gives each test a fresh application, so nothing is saved yet and
		// autoIdentify must generate a value.
		assertFalse(tyrantdb.hasSavedIdentify());
		tyrantdb.autoIdentify();
		String generated = tyrantdb.getIdentify();
		// 36 characters of lowercase hex digits and dashes, the length of a UUID string laid out
		// 8-4-4-4-12.
		assertTrue(generated.matches("[0-9a-f-]{36}"));

		Tyrantdb again = new Tyrantdb();
		again.setAccount(application, "acc", "mod", "cat", false);
		// A new instance with the same account and category finds the saved identify at
		// setAccount, and autoIdentify reuses it.
		assertTrue(again.hasSavedIdentify());
		assertEquals(generated, again.getSavedIdentify());
		again.autoIdentify();
		assertEquals(generated, again.getIdentify());

		Tyrantdb otherCatogery = new Tyrantdb();
		// A different category is saved under another key, so autoIdentify here generates a new
		// value.
		otherCatogery.setAccount(application, "acc", "mod", "other", false);
		otherCatogery.autoIdentify();
		assertNotEquals(generated, otherCatogery.getIdentify());
	}

	@Test
	public void aliasSendsTheOldIdentifyAndTakesItsPlace() throws Exception {
		// alias before any identify is ignored; had it posted, the first /alias record awaited
		// below would carry "ignored" and the asserts would fail.
		tyrantdb.alias("ignored");
		tyrantdb.identify("anonymous");
		// alias posts the old identify with the new alias and ip, then makes the alias the current
		// identify and the saved one.
		tyrantdb.alias("player-2", "10.0.0.2", null);
		Collector.Record record = collector.await(r -> r.is("/alias", null), 5000);
		assertEquals("anonymous", record.json.getString("identify"));
		assertEquals("player-2", record.json.getString("alias"));
		assertEquals("10.0.0.2", record.json.getString("ip"));
		assertEquals("player-2", tyrantdb.getIdentify());
		assertEquals("player-2", saved(KEY));
	}

	@Test
	public void eventSendsTheNameWithModule() throws Exception {
		// An event before identify and an event with an empty name are both dropped, so the first
		// /event record is "open" and the total is 2.
		tyrantdb.event("before identify");
		tyrantdb.identify("player-3");
		tyrantdb.event("", new JSONObject().put("x", 1));
		tyrantdb.event("open", new JSONObject().put("door", "red"));
		Collector.Record record = collector.await(r -> r.is("/event", null), 5000);
		assertEquals("open", record.json.getString("name"));
		assertEquals("player-3", record.json.getString("identify"));
		assertEquals("red", record.json.getJSONObject("properties").getString("door"));
		assertEquals("mod", record.json.getString("module"));
		assertEquals(2, collector.records().size());
	}

	@Test
	public void customGoesToTheCustomEventHostWithoutModule() throws Exception {
		tyrantdb.identify("player-4");
		tyrantdb.custom("shop", new JSONObject().put("item", "gem"));
		// custom posts to the custom event host, so the path gains the "ce/" prefix; the name
		// travels in "name" and no module is sent.
		Collector.Record record = collector.await(r -> r.is("/ce/custom", "shop"), 5000);
		assertEquals("gem", record.json.getJSONObject("properties").getString("item"));
		assertFalse(record.json.has("module"));
	}

	@Test
	public void clearIdentifyForgetsItEverywhere() {
		tyrantdb.identify("player-5");
		// clearIdentify forgets the identify in memory, in the preferences and in SD storage, so
		// hasSavedIdentify turns false.
		tyrantdb.clearIdentify();
		assertNull(tyrantdb.getIdentify());
		assertNull(saved(KEY));
		assertNull(new SDStorage("__tyrantdb_sdstorage__", application).readValue(KEY));
		assertFalse(tyrantdb.hasSavedIdentify());
	}

	@Test
	public void deliveryEncodesTheBodyAndRetriesUntil200() throws Exception {
		// The collector answers the first POST with 503; the identify still arrives, and the
		// elapsed time of at least 2000 ms shows the retry waits about two seconds.
		collector.refuse(1, 503);
		long start = System.currentTimeMillis();
		// Space, plus, ampersand, equals and percent check that the body is URL-encoded. The
		// collector URL-decodes the body before parsing it, so an unencoded + would come back as a
		// space.
		tyrantdb.identify("player 6+1", new JSONObject().put("note", "a b&c=d%e+f"));
		// 10000 ms leaves room for the retry delay.
		Collector.Record record = collector.await(r -> r.is("/identify", null), 10000);
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals("player 6+1", record.json.getString("identify"));
		assertEquals("a b&c=d%e+f", record.json.getJSONObject("properties").getString("note"));
	}

	@Test
	public void aClientErrorOrAnother2xxIsNotRetried() throws Exception {
		tyrantdb.identify("player-7");
		collector.await(r -> r.is("/identify", null), 5000);
		// 400 is a client error and 204 a success other than 200; each is answered once and then
		// dropped, not retried.
		for (int status : new int[] {400, 204}) {
			// The refusal applies to the next POST, which is the "answered" event.
			collector.refuse(1, status);
			tyrantdb.event("answered " + status);
			tyrantdb.event("next " + status);
			// Once "next" has arrived, the await below with 0 millis still scans the records once
			// before giving null.
			assertNotNull(collector.await(r -> r.is("/event", "next " + status), 5000));
			// Requests go one at a time, so a retry would have come before the next request.
			assertNull(collector.await(r -> r.is("/event", "answered " + status), 0));
		}
	}

	@Test
	public void aFullQueueOf500IsDropped() throws Exception {
		// A collector stopped right away leaves a port that refuses connections, so every POST
		// fails and the first one keeps retrying.
		Collector down = new Collector();
		down.stop();
		Tyrantdb.setHost(down.url());
		tyrantdb.identify("player-8");
		// The first request keeps retrying the host that is down, so the rest wait in the queue.
		int queued = 0;
		// Events are added while the operation count keeps growing. When queued reads 500, the
		// next event empties the queue, the condition sees 0 < 500 and the loop stops. The bound
		// of 600 ends the loop if no drop happens.
		for (int i = 0; i < 600 && tyrantdb.getOperationCount() >= queued; i++) {
			queued = tyrantdb.getOperationCount();
			tyrantdb.event("queued");
		}
		assertEquals(500, queued);
		assertEquals(0, tyrantdb.getOperationCount());

		// Once the host answers again, a new event goes through, so the instance keeps working
		// after the drop.
		Tyrantdb.setHost(collector.url());
		tyrantdb.event("after the drop");
		assertNotNull(collector.await(r -> r.is("/event", "after the drop"), 5000));
	}
}
