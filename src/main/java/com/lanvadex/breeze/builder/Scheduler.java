package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Context;

/** Looks up the servers of the cluster. */
public class Scheduler {

	/** A field of that host's row, such as Host.NAME or Host.TICKET. */
	public static String getHostInfo(String hostId, String field) throws Exception {
		try (Context ctx = new Context("get-host-info")) {
			return ctx.prepareStatement("SELECT * FROM PPS_HOSTS WHERE HOST_ID = ?", hostId).getRow().getString(field);
		}
	}
}
