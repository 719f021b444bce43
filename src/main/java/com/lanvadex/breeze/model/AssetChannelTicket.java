package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;

/**
 * Model for the PPS_ASSET_CHANNEL_TICKETS table: the ticket that CAS names a meeting's media channel
 * by, its meeting and asset, the recordings made on it and the CAS urls.
 */
public class AssetChannelTicket extends Info {
	static private final Fields fields = new Fields("PPS_ASSET_CHANNEL_TICKETS");

	static public final String ASSET_ID = fields.addLong("asset-id");
	static public final String SCO_ID = fields.addLong("sco-id");
	/** comma-separated */
	static public final String RECORDING_SCO_IDS = fields.addString("recording-sco-ids");
	/** where events for this channel go */
	static public final String CAS_SERVER_API_URL = fields.addString("cas-server-api-url");

	protected Fields getFields() {
		return fields;
	}
}
