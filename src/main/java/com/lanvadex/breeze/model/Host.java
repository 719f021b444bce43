package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;

/** Model for the PPS_HOSTS table: the servers of the cluster. */
public class Host extends Info {
	static private final Fields fields = new Fields("PPS_HOSTS");

	/** host name and port, as other servers call it */
	static public final String NAME = fields.addString("name");
	static public final String TICKET = fields.addString("ticket");

	protected Fields getFields() {
		return fields;
	}
}
