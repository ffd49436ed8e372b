/*
 * Picks one device identifier from two candidates: a 16-character id is preferred, then a
 * 36-character id, then a fresh random UUID. Each candidate is dropped if its length is wrong or
 * if it matches a value in its exclusion list.
 */
package com.evsanor.util;

import java.util.UUID;

public class EvsaNorId {

	/**
	 * Fixed values that are never accepted as an AAID.
	 */
	private static String[] AAIDS_EXCLUDED = {
			"00000000-0000-0000-0000-000000000000",
			"ffffffff-ffff-ffff-ffff-ffffffffffff"};
	/**
	 * Fixed values that are never accepted as an ANID; the check is made after padding.
	 */
	private static String[] ANIDS_EXCLUDED = {
			"0000000000000000",
			"ffffffffffffffff",
			"9774d56d682e549c",
	};
	private static int AAID_LENGTH = 36;
	private static int ANID_LENGTH = 16;

	public static String getEvsaNorId(String AAID, String ANID) {
		if (ANID != null) {
			int l = ANID.length();
			if (l == 0 || l > ANID_LENGTH) {
				ANID = null;
			} else if (l < ANID_LENGTH) {
				// Left-pads with zeros to 16 characters, e.g. the 13-character "1234567890abc"
				// gets 16 - 13 = 3 zeros and becomes "0001234567890abc".
				for (int i = 0; i < ANID_LENGTH - l; i++) {
					ANID = "0" + ANID;
				}
			}
			if (ANID != null) {
				for (String item : ANIDS_EXCLUDED) {
					if (item.equals(ANID)) {
						ANID = null;
						break;
					}
				}
			}
		}

		if (AAID != null) {
			int l = AAID.length();
			// Only the length is checked, so any 36-character string not in the exclusion list is
			// kept as it is.
			if (l == 0 || l != AAID_LENGTH) {
				AAID = null;
			}
			if (AAID != null) {
				for (String item : AAIDS_EXCLUDED) {
					if (item.equals(AAID)) {
						AAID = null;
						break;
					}
				}
			}
		}

		// The random fallback differs on every call, so a caller that needs a stable id must store
		// the result.
		return ANID != null ? ANID : AAID != null ? AAID : UUID.randomUUID().toString();
	}
}
