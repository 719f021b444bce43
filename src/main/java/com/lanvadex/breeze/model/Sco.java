/*
 * Registers the PPS_SCOS columns once in a static Fields object, each constant holding the name
 * that registration returns; getFields returns that object.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;

/** Model for the PPS_SCOS table: meetings and their recordings. */
public class Sco extends Info {
	static private final Fields fields = new Fields("PPS_SCOS");

	static public final String ID = fields.primaryKey("sco-id");
	/**
	 * Durations are strings; the tests read back "65000" here and "00:01:05" in EDITED_DURATION.
	 */
	static public final String DURATION = fields.addString("duration");
	static public final String BYTE_COUNT = fields.addLong("byte-count");
	static public final String VERSION = fields.addLong("version");
	static public final String EDITED_DURATION = fields.addString("edited-duration");

	protected Fields getFields() {
		return fields;
	}
}
