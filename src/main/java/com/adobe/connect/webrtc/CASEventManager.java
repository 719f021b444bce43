/*
 * Static helpers for CAS event traffic. They format dates as UTC ISO 8601 timestamps with
 * milliseconds, parse CAS dates given as epoch milliseconds or ISO 8601 text, and send a
 * transcriptUpdated event over a channel ticket's established channel. The transcript sender looks
 * up the channel ticket from the asset when none is passed, and uses the shared formatter for
 * dateCreated.
 */
package com.adobe.connect.webrtc;

import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CASEventManager {

	private static final Logger logger = LogManager.getLogger(CASEventManager.class);

	/**
	 * No event is sent when the ticket is the string "none"; every failure, including a null
	 * ticket from the lookup, is logged and swallowed, so callers are never interrupted.
	 */
	public static void sendTranscriptUpdatedEvent(Context ctx, int status, 
				String permission, boolean reconnect, String ticket, Id transcriptAssetId, 
				Id principalId, Date transcriptDateCreated, String channelTicketIfWeAlreadyHaveOne) {
		try {
			String channelTicket = channelTicketIfWeAlreadyHaveOne;
			if (channelTicket == null) {
				channelTicket = ConnectApplicationServerDAL.getChannelTicketForAssetId(ctx, transcriptAssetId);
			}
			if (!channelTicket.equals("none")) {
				Map<String,String> obj = new HashMap<String,String>();
				obj.put("ticket", ticket);
				obj.put("status", Integer.toString(status));
				obj.put("reconnect", Boolean.toString(reconnect));
				obj.put("permissionId", permission);
				// dateCreated and principalId are added only when non-null, while the other four
				// keys are always present.
				if (transcriptDateCreated != null) {
					obj.put("dateCreated", getISO8601Date(transcriptDateCreated));
				}
				if (principalId != null) {
					obj.put("principalId", Long.toString(principalId.getDatabaseId()));
				}
				CASEventQueue.sendEstablishedChannelEvent(channelTicket, "transcriptUpdated", obj);
			}
		} catch(Throwable t) {
			logger.error("error processing webRTC transcript status change!", t);
		}
	}

	/**
	 * Accepts a local date-time followed by an optional offset in +HH:MM, +HHMM or +HH form, with
	 * Z meaning zero; for example, a trailing +0000 matches the second form. Text with no offset
	 * still parses, but Instant.from then fails.
	 */
	private static final DateTimeFormatter FULL_ISO_8601_PARSER = new DateTimeFormatterBuilder()
		.append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
		.optionalStart().appendOffset("+HH:MM","+00:00").optionalEnd()
		.optionalStart().appendOffset("+HHMM","+0000").optionalEnd()
		.optionalStart().appendOffset("+HH","Z").optionalEnd()
		.toFormatter();

	private static final DateTimeFormatter SIMPLE_ISO_8601 = new DateTimeFormatterBuilder()
		.append(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
		.toFormatter();

	public static final String getISO8601Date() {
		return getISO8601Date(new Date());
	}

	/**
	 * SimpleDateFormat is not thread safe, so every use synchronizes on this shared instance; the
	 * literal Z is correct only because the zone is fixed to UTC below.
	 */
	private static final DateFormat iso8601BasicTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		iso8601BasicTimestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static final String getCustomISO8601Date() {
		return getCustomISO8601Date(new Date());
	}

	public static final String getCustomISO8601Date(Date d) {
		String s;
		synchronized(iso8601BasicTimestamp) {
			s = iso8601BasicTimestamp.format(d);
		}
		return s;
	}

	/**
	 * Produces the same UTC, millisecond, literal-Z form as getCustomISO8601Date.
	 */
	public static final String getISO8601Date(Date d) {
		return getCustomISO8601Date(d);
	}

	public static final Date parseCASDate(long l) {
		return new Date(l);
	}

	// accepts either epoch milliseconds or an ISO 8601 date string
	public static final Date parseCASDate(String dateStr) throws ParseException {
		// try first of all to parse successfully as a long
		try {
			// Numeric text is taken as epoch milliseconds, so "0" is the epoch. Anything else,
			// including an empty string, goes to the ISO parser, whose DateTimeParseException is
			// unchecked rather than the declared ParseException.
			return parseCASDate(Long.parseLong(dateStr));
		} catch(NumberFormatException e) {
			return new Date(Instant.from(FULL_ISO_8601_PARSER.parse(dateStr)).toEpochMilli());
		}
	}

	public static void main(String[] args) {
		try {
			System.out.println(getISO8601Date());
			System.out.println(getCustomISO8601Date());
			System.out.println(parseCASDate(getISO8601Date()));
			System.out.println(parseCASDate(System.currentTimeMillis()));
			System.out.println(parseCASDate(""+System.currentTimeMillis()));
			System.out.println(parseCASDate("2021-03-25T18:55:47+0000"));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
