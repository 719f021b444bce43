package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Sco;

/** Reads and writes the meetings' channel tickets, assets and recordings. */
public class ConnectApplicationServerDAL {

	/** NoData for an unknown ticket */
	public static Row getChannelTicket(Context ctx, String channelTicket) throws Exception {
		return ctx.prepareStatement("SELECT * FROM PPS_ASSET_CHANNEL_TICKETS WHERE CHANNEL_TICKET = ?", channelTicket).getRow();
	}

	public static void setCasUrlForChannelTicket(Context ctx, String channelTicket, String casServerApiUrl, String casClientApiUrl) throws Exception {
		ctx.prepareStatement("UPDATE PPS_ASSET_CHANNEL_TICKETS SET CAS_SERVER_API_URL = ?, CAS_CLIENT_API_URL = ? WHERE CHANNEL_TICKET = ?",
			casServerApiUrl, casClientApiUrl, channelTicket).update();
	}

	/** "none" when the asset has no ticket */
	public static String getChannelTicketForAssetId(Context ctx, Id assetId) throws Exception {
		Rows rows = ctx.prepareStatement("SELECT CHANNEL_TICKET FROM PPS_ASSET_CHANNEL_TICKETS WHERE ASSET_ID = ?", assetId).getRows();
		return rows.isEmpty() ? "none" : rows.get(0).getString("channel-ticket");
	}

	/** the meeting's newest asset */
	public static Id getLatestScoAssetId(Context ctx, Id scoId) throws Exception {
		return ctx.prepareStatement("SELECT ASSET_ID FROM PPS_ASSETS WHERE SCO_ID = ? ORDER BY ASSET_ID DESC LIMIT 1", scoId)
			.getRow().getId("asset-id");
	}

	/** NoData when the recording was not pending */
	public static void clearWebRTCRecordingPendingStatus(Context ctx, Id recordingScoId) throws Exception {
		if (ctx.prepareStatement("UPDATE PPS_SCOS SET RECORDING_PENDING = FALSE WHERE SCO_ID = ? AND RECORDING_PENDING", recordingScoId).update() == 0) {
			throw new StatusException.NoData("pending recording " + recordingScoId);
		}
	}

	/** The CAS urls of the newest ticket of the meeting sco-id that has them; null when none has. */
	public static Row getWebRTCInfoRow(Context ctx, ActionRequest req) throws Exception {
		Rows rows = ctx.prepareStatement("SELECT CAS_SERVER_API_URL, CAS_CLIENT_API_URL FROM PPS_ASSET_CHANNEL_TICKETS"
			+ " WHERE SCO_ID = ? AND CAS_CLIENT_API_URL IS NOT NULL ORDER BY ASSET_ID DESC", req.getId(Sco.ID)).getRows();
		return rows.isEmpty() ? null : rows.get(0);
	}
}
