/*
 * Checks that Init loads PPS_PERMISSIONS into ConfigProperty.enumTablesDataMap as 56 rows whose
 * GRANTED values are all ENUM_GRANTED keys, and that ENUM_GRANTED has one key for each BIT_ field
 * of Permission.
 */
package com.lanvadex.breeze.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class InitTest {

	@Test
	void startLoadsThePermissionsEnumTable() throws Exception {
		new Init().start();
		Init.initEnumTables();
		Map<Long, Row> permissions = ConfigProperty.enumTablesDataMap.get("PPS_PERMISSIONS");
		assertEquals(56, permissions.size());
		for (Row permission : permissions.values()) {
			assertTrue(Permission.ENUM_GRANTED.containsKey(permission.getLong(Permission.GRANTED)), permission.toString());
		}
	}

	@Test
	void permissionBitsAreDistinctPowersOfTwo() {
		assertEquals(Arrays.stream(Permission.class.getFields()).filter(f -> f.getName().startsWith("BIT_")).count(),
			Permission.ENUM_GRANTED.size());
		// A bitCount of 1 means exactly one set bit: 8 passes, 12 fails.
		Permission.ENUM_GRANTED.keySet().forEach(bit -> assertEquals(1, Long.bitCount(bit), bit.toString()));
	}
}
