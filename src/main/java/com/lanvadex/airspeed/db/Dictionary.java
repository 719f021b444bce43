package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Info;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The models whose tables are enum tables. */
public class Dictionary {
	private static final List<Info> enumTables = new CopyOnWriteArrayList<>();

	public static List<Info> getEnumTables() {
		return enumTables;
	}
}
