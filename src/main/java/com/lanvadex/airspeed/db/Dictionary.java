package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Info;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The models whose tables are enum tables, each once however often it is made. */
public class Dictionary {
	private static final Map<Class<?>, Info> enumTables = new ConcurrentHashMap<>();

	public static void addEnumTable(Info info) {
		enumTables.putIfAbsent(info.getClass(), info);
	}

	public static Collection<Info> getEnumTables() {
		return enumTables.values();
	}
}
