/*
 * Checks the choice getEvsaNorId(aaid, anid) makes. A usable ANID, left-padded with zeros to 16
 * characters, wins; failing that, a usable AAID; failing both, a new random UUID on every call.
 * The second test covers the refusals: an excluded ANID, an empty one, one over 16 characters, an
 * all-zero AAID and a short AAID.
 */
package com.evsanor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EvsaNorIdTest {

	private static final String AAID = "38400000-8cf0-11bd-b23e-10b96e40000d";
	/**
	 * Checks only length and character set, not where the hyphens sit.
	 */
	private static final String UUID_PATTERN = "[0-9a-f-]{36}";

	@Test
	public void prefersPaddedAnidThenAaidThenRandomUuid() {
		// "abc" gets thirteen leading zeros to reach sixteen characters and wins over the AAID.
		assertEquals("0000000000000abc", EvsaNorId.getEvsaNorId(AAID, "abc"));
		assertEquals("0123456789abcdef", EvsaNorId.getEvsaNorId(AAID, "0123456789abcdef"));
		assertEquals(AAID, EvsaNorId.getEvsaNorId(AAID, null));
		String random = EvsaNorId.getEvsaNorId(null, null);
		assertTrue(random.matches(UUID_PATTERN));
		// Two calls with no ids give different values, so nothing is kept between calls.
		assertNotEquals(random, EvsaNorId.getEvsaNorId(null, null));
	}

	@Test
	public void refusesExcludedAndMisSizedIds() {
		// A short all-zero ANID is padded first, so it is excluded too.
		assertEquals(AAID, EvsaNorId.getEvsaNorId(AAID, "0"));
		// This exact sixteen-character ANID is refused even though its length and characters are
		// valid.
		assertEquals(AAID, EvsaNorId.getEvsaNorId(AAID, "9774d56d682e549c"));
		assertEquals(AAID, EvsaNorId.getEvsaNorId(AAID, ""));
		// Seventeen characters is too long to pad, so the ANID is refused and the AAID is used.
		assertEquals(AAID, EvsaNorId.getEvsaNorId(AAID, "0123456789abcdef0"));

		String zeroAaid = "00000000-0000-0000-0000-000000000000";
		assertTrue(EvsaNorId.getEvsaNorId(zeroAaid, null).matches(UUID_PATTERN));
		// The all-zero AAID is passed over for a random UUID.
		assertNotEquals(zeroAaid, EvsaNorId.getEvsaNorId(zeroAaid, null));
		assertNotEquals("short-aaid", EvsaNorId.getEvsaNorId("short-aaid", null));
	}
}
