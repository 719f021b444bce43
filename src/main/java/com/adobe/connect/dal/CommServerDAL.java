package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;

/** Reads which server runs a meeting. */
public class CommServerDAL {

	/** The meeting's row, primary-host-id being the server that runs it; NoData when none does. */
	public static Row getHostIds(Context ctx, Id scoId) throws Exception {
		return ctx.prepareStatement("SELECT * FROM PPS_SCO_ACTIVE_HOSTS WHERE SCO_ID = ?", scoId).getRow();
	}
}
