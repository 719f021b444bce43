package com.lanvadex.airspeed.main;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The settings, read from -D system properties, and the data loaded at the start. */
public class ConfigProperty {
	/** this server's row in PPS_HOSTS; servers that share a database differ by it */
	public static final Id hostId = new Id(Long.getLong("hostId", 1));
	/** for accounts whose own ACL field does not say */
	public static final boolean webRTCCreateCASDeliveredRecordings = Boolean.getBoolean("webRTCCreateCASDeliveredRecordings");
	/** the H2 database; the tables are made on connecting */
	public static final String databaseUrl = System.getProperty("db", "jdbc:h2:mem:breeze;DB_CLOSE_DELAY=-1")
		+ ";NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
	/** where events that name no channel ticket go */
	public static final String casUrl = System.getProperty("casUrl", "http://localhost:8090/");
	/** where downloaded recordings are kept */
	public static final String contentFolder = System.getProperty("contentFolder", "target/content");
	/** each enum table's rows by id, under its upper-case table name */
	public static final Map<String, HashMap<Long, Row>> enumTablesDataMap = new ConcurrentHashMap<>();
}
