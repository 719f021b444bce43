/*
 * Checks CASEventManager's dates: parseCASDate reads epoch millis or ISO-8601 with any offset
 * form, output is UTC with milliseconds, and getISO8601Date round-trips.
 */
package com.adobe.connect.webrtc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class CASEventManagerTest {

	@Test
	void casDatesAreEpochMillisOrIso8601WithAnyOffsetForm() throws Exception {
		long expected = Instant.parse("2021-03-25T18:55:47Z").toEpochMilli();
		// Each string is one instant; 20:25:47+01:30 minus 1h30 gives 18:55:47Z.
		for (String date : List.of("2021-03-25T18:55:47Z", "2021-03-25T18:55:47+00:00", "2021-03-25T18:55:47+0000",
				"2021-03-25T19:55:47+01", "2021-03-25T20:25:47+01:30", "2021-03-25T17:25:47-0130", Long.toString(expected))) {
			assertEquals(expected, CASEventManager.parseCASDate(date).getTime(), date);
		}
		assertEquals("2021-03-25T18:55:47.000Z", CASEventManager.getCustomISO8601Date(new Date(expected)));
		Date now = new Date();
		assertEquals(now, CASEventManager.parseCASDate(CASEventManager.getISO8601Date(now)));
	}
}
