/*
 * Exercises the CAS event actions end to end, against the database, a local CAS HTTP server and
 * meeting-core actions that record what they receive. start runs once before any test and prepares
 * everything the actions need; stop shuts the CAS server afterwards. A test seeds rows with
 * meeting and sql, sends events through event or dispatch, then checks rows, the meetingCore map
 * or JSON bodies taken from casEvents. Both collections are shared by all tests, so a test that
 * awaits a CAS post clears casEvents first, and each test uses its own SCO ids so that rows never
 * collide.
 */
package com.adobe.connect.webrtc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Init;
import com.lanvadex.breeze.model.Sco;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CasStandIn;
import standin.MeetingCoreStandIn;

/** Each test makes its own meeting SCO, with recordings SCO+1 and SCO+2, asset SCO*10 and ticket "T"+SCO. */
class CASActionHandlerTest {
	/**
	 * Bodies posted to the CAS server, in arrival order; a blocking queue lets a test wait for a
	 * post with poll and a timeout.
	 */
	static final BlockingQueue<String> casEvents = new LinkedBlockingQueue<>();
	/**
	 * Last request each meeting-core action got, keyed by action name; put overwrites any earlier
	 * one, so a test reads it right after sending its own event.
	 */
	static final Map<String, ActionRequest> meetingCore = new ConcurrentHashMap<>();
	/**
	 * Folder the CAS server serves by path; a test writes 151.mp4 here so that a downloadUrl can
	 * fetch it.
	 */
	static Path casFolder;
	/**
	 * Kept so that stop can shut the server down after the last test.
	 */
	static HttpServer cas;

	/** The meeting core's actions, keeping what they got. */
	static class MeetingCore extends MeetingCoreStandIn {
		MeetingCore(String name) {
			super(name);
		}

		/**
		 * Records the request rather than logging it, replacing any earlier request for the same
		 * action.
		 */
		@Override
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp) {
			meetingCore.put(getName(), req);
		}
	}

	/**
	 * Keeps the servlet's startup order and creates the meeting-core actions before any event is
	 * dispatched.
	 */
	@BeforeAll
	static void start() throws Exception {
		// as the servlet starts
		new Init().start();
		Init.initEnumTables();
		CASActionHandler.initialize();
		// The five action names the tests later read back from meetingCore; each instance is
		// created and not kept.
		for (String action : List.of("cas-client-api-url-received", "cas-recording-started", "cas-captioning-started",
				"process-cas-sip-event", "process-cas-recording-event")) {
			new MeetingCore(action);
		}
		// Fresh temporary folder, so files from earlier runs are never served.
		casFolder = Files.createTempDirectory("cas");
		// Fixed port 18090, because the downloadUrl and CAS_SERVER_API_URL values in the tests
		// name it; each POST body goes to casEvents.
		cas = CasStandIn.start(18090, casFolder, casEvents::add);
		// Host 1 is localhost with ticket t1; MERGE inserts the row or replaces it by key, so
		// rerunning start does not fail on a duplicate.
		sql("MERGE INTO PPS_HOSTS VALUES (1, 'localhost', 't1')");
	}

	/**
	 * Stops the CAS server without waiting (a delay of 0 seconds).
	 */
	@AfterAll
	static void stop() {
		cas.stop(0);
	}

	/**
	 * Runs one update in its own Context, closed by try-with-resources; the values bind to the ?
	 * placeholders in order.
	 */
	static void sql(String sql, Object... values) throws Exception {
		try (Context ctx = new Context("test")) {
			ctx.prepareStatement(sql, values).update();
		}
	}

	/**
	 * Returns the single row the query yields; the tests read the Row after its Context is closed.
	 */
	static Row row(String sql, Object... values) throws Exception {
		try (Context ctx = new Context("test")) {
			return ctx.prepareStatement(sql, values).getRow();
		}
	}

	/**
	 * Example: meeting(100) makes SCO 100 with RECORDING_PENDING false, SCOs 101 and 102 pending,
	 * host 1 active for 100, asset 1000 of 100, and ticket T100 listing recordings "101,102".
	 */
	static void meeting(long sco) throws Exception {
		sql("INSERT INTO PPS_SCOS (SCO_ID, RECORDING_PENDING) VALUES (?, FALSE), (?, TRUE), (?, TRUE)", sco, sco + 1, sco + 2);
		sql("INSERT INTO PPS_SCO_ACTIVE_HOSTS VALUES (?, 1)", sco);
		sql("INSERT INTO PPS_ASSETS VALUES (?, ?)", sco * 10, sco);
		sql("INSERT INTO PPS_ASSET_CHANNEL_TICKETS (CHANNEL_TICKET, ASSET_ID, SCO_ID, RECORDING_SCO_IDS) VALUES (?, ?, ?, ?)",
			"T" + sco, sco * 10, sco, (sco + 1) + "," + (sco + 2));
	}

	/**
	 * Dispatches by action name in a fresh Context named after the action; a StatusException from
	 * the handler propagates, which is how the tests observe refusals.
	 */
	static ActionResponse dispatch(String action, Map<String, String> parameters) throws Exception {
		ActionResponse resp = new ActionResponse();
		try (Context ctx = new Context(action)) {
			ctx.dispatch(action, new ActionRequest(parameters, ctx), resp);
		}
		return resp;
	}

	/** process-cas-event on the meeting's ticket, with the names and values given */
	static void event(long sco, String eventId, String... parameters) throws Exception {
		// Map.of is immutable, so it is copied before pairs are added; parameters alternate name
		// and value, and an odd count throws ArrayIndexOutOfBoundsException at the last name.
		Map<String, String> map = new HashMap<>(Map.of("channelTicket", "T" + sco, "eventId", eventId));
		for (int i = 0; i < parameters.length; i += 2) {
			map.put(parameters[i], parameters[i + 1]);
		}
		dispatch("process-cas-event", map);
	}

	/**
	 * The response as XML; the first test shows it is the empty string when nothing is stored for
	 * the SCO.
	 */
	static String webRTCInfo(long sco) throws Exception {
		return dispatch("webrtc-info", Map.of("sco-id", Long.toString(sco))).toXml();
	}

	/**
	 * Before the event the response is empty; after meetingClusterSelected both URLs appear in
	 * webrtc-info, and the meeting core gets sco-id 100 with the client URL.
	 */
	@Test
	void clusterSelectedStoresTheUrlsAndTellsTheMeetingCore() throws Exception {
		meeting(100);
		assertEquals("", webRTCInfo(100));
		event(100, "meetingClusterSelected", "casServerApiUrl", "http://s", "casClientApiUrl", "http://c");
		assertEquals("<webrtc-info><cas-server-api-url>http://s</cas-server-api-url><cas-client-api-url>http://c</cas-client-api-url></webrtc-info>",
			webRTCInfo(100));
		ActionRequest received = meetingCore.get("cas-client-api-url-received");
		assertEquals("100", received.getString("sco-id"));
		assertEquals("http://c", received.getString("casClientApiUrl"));
	}

	@Test
	void eventForAMeetingOnAnotherHostIsHandedToItOnce() throws Exception {
		meeting(110);
		List<String> forwarded = new CopyOnWriteArrayList<>();
		// Port 0 takes a free port, read back below to build host 2's name.
		HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		other.createContext("/api/xml", exchange -> {
			forwarded.add(exchange.getRequestURI().getQuery());
			// Answers with an ok status so that the forward counts as accepted.
			byte[] ok = "<results><status code=\"ok\"/></results>".getBytes();
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		other.start();
		try {
			// Host 2's name is "localhost:port", the host-and-port form other servers are called
			// by.
			sql("MERGE INTO PPS_HOSTS VALUES (2, ?, 't2')", "localhost:" + other.getAddress().getPort());
			sql("UPDATE PPS_SCO_ACTIVE_HOSTS SET PRIMARY_HOST_ID = 2 WHERE SCO_ID = 110");
			event(110, "meetingClusterSelected", "casServerApiUrl", "http://s", "casClientApiUrl", "http://c");
			// Read right after the event returns, so the forward must have finished before
			// dispatch returned; reRoutedFrom=1 names host 1 and ticket=t2 is host 2's ticket.
			String query = forwarded.get(0);
			assertTrue(query.contains("action=process-cas-event") && query.contains("ticket=t2") && query.contains("reRoutedFrom=1"), query);
			assertEquals("", webRTCInfo(110));
			// reRoutedFrom 3 marks the event as already forwarded, so it is refused and the count
			// stays at one.
			assertThrows(StatusException.class, () -> event(110, "meetingClusterSelected", "casServerApiUrl", "http://s",
				"casClientApiUrl", "http://c", "reRoutedFrom", "3"));
			assertEquals(1, forwarded.size());
		} finally {
			other.stop(0);
		}
	}

	@Test
	void recordingStartedMarksTheRecordingAndTellsTheMeetingCore() throws Exception {
		meeting(120);
		// Same instant in two forms: 19:55:47+01:00 is 18:55:47Z, which is 1616698547000 ms, so
		// the assertion holds whichever start event the map keeps.
		event(120, "cmsRecordingStarted", "recordingScoId", "121", "cmsRecordingStartTime", "2021-03-25T19:55:47+01:00",
			"isCASDeliveredRecording", "true");
		event(120, "cmsRecordingStarted", "recordingScoId", "122", "cmsRecordingStartTime", "1616698547000");
		assertEquals(1616698547000L, meetingCore.get("cas-recording-started").getLong("recordingStartTime"));
		try (Context ctx = new Context("test")) {
			// Only 121's event carried isCASDeliveredRecording true, so only 121 is flagged.
			assertTrue(CASActionHandler.isCASDeliveredSco(ctx, new Id(121)));
			assertFalse(CASActionHandler.isCASDeliveredSco(ctx, new Id(122)));
		}
		// Even the recording started without the flag gets use-webrtc-audio-video set to "true".
		assertEquals("true", row("SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = 122 AND FIELD_ID = ?",
			FieldName.AF_USE_WEBRTC_AUDIO_VIDEO).getString("value"));
		// refused: a recording that is not the ticket's, and an asset that is not the meeting's latest
		assertThrows(StatusException.class, () -> event(120, "cmsRecordingStarted", "recordingScoId", "129", "cmsRecordingStartTime", "0"));
		// Asset 1201 belongs to meeting 120 and is higher than the ticket's asset 1200, so the
		// ticket's asset is no longer the latest.
		sql("INSERT INTO PPS_ASSETS VALUES (1201, 120)");
		assertThrows(StatusException.class, () -> event(120, "cmsRecordingStarted", "recordingScoId", "121", "cmsRecordingStartTime", "0"));
	}

	/**
	 * No meeting is needed: 130 has no ACL field and reads false, and 131 follows the configured
	 * default until its own field, set to the opposite, takes over.
	 */
	@Test
	void casDeliveredFlagsAreTheAclFieldsElseTheDefault() throws Exception {
		try (Context ctx = new Context("test")) {
			assertFalse(CASActionHandler.isCASDeliveredSco(ctx, new Id(130)));
			assertEquals(ConfigProperty.webRTCCreateCASDeliveredRecordings, CASActionHandler.canCreateCASDeliveredRecordings(ctx, new Id(131)));
			sql("INSERT INTO PPS_ACL_FIELDS VALUES (131, ?, ?)", FieldName.AF_CREATE_CAS_DELIVERED_RECORDINGS,
				Boolean.toString(!ConfigProperty.webRTCCreateCASDeliveredRecordings));
			assertEquals(!ConfigProperty.webRTCCreateCASDeliveredRecordings, CASActionHandler.canCreateCASDeliveredRecordings(ctx, new Id(131)));
		}
	}

	/**
	 * 141 is marked CAS-delivered first, so the ready event stores duration "65000" and byte count
	 * 1234 as given and clears recording-pending without fetching anything.
	 */
	@Test
	void casDeliveredRecordingReadyIsRecordedWithoutDownload() throws Exception {
		meeting(140);
		sql("INSERT INTO PPS_ACL_FIELDS VALUES (141, ?, 'true')", FieldName.AF_CAS_DELIVERED_RECORDING);
		event(140, "cmsRecordingReady", "recordingScoId", "141", "duration", "65000", "byteCount", "1234");
		Row recording = row("SELECT * FROM PPS_SCOS WHERE SCO_ID = 141");
		assertEquals("65000", recording.getString(Sco.DURATION));
		assertEquals(1234, recording.getLong(Sco.BYTE_COUNT));
		assertFalse(recording.getBoolean("recording-pending"));
		// A CAS-delivered recording refuses a ready event that carries a downloadUrl.
		assertThrows(StatusException.class, () -> event(140, "cmsRecordingReady", "recordingScoId", "141", "duration", "1",
			"byteCount", "1", "downloadUrl", "http://localhost:18090/141"));
	}

	/**
	 * The download is checked against the SHA-256 given in Base64: a wrong digest is refused and
	 * leaves no file and the recording still pending, while the correct one stores the bytes under
	 * contentFolder/151/<recordingJobId>.
	 */
	@Test
	void otherRecordingIsDownloadedAndKeptOnlyWithItsDigest() throws Exception {
		meeting(150);
		// "the media of 151" is 16 bytes, matching the byteCount sent and asserted below.
		byte[] media = "the media of 151".getBytes();
		Files.write(casFolder.resolve("151.mp4"), media);
		String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(media));
		// "AAAA" cannot match the real digest, so the download is refused before any file is
		// written or the row is updated.
		assertThrows(StatusException.class, () -> event(150, "cmsRecordingReady", "recordingScoId", "151", "duration", "7000",
			"byteCount", "16", "recordingJobId", "wrong", "downloadUrl", "http://localhost:18090/151.mp4", "base64Sha256Digest", "AAAA"));
		assertFalse(Files.exists(Paths.get(ConfigProperty.contentFolder, "151", "wrong")));
		assertTrue(row("SELECT * FROM PPS_SCOS WHERE SCO_ID = 151").getBoolean("recording-pending"));
		event(150, "cmsRecordingReady", "recordingScoId", "151", "duration", "7000", "byteCount", "16", "recordingJobId", "job",
			"downloadUrl", "http://localhost:18090/151.mp4", "base64Sha256Digest", digest);
		assertArrayEquals(media, Files.readAllBytes(Paths.get(ConfigProperty.contentFolder, "151", "job")));
		Row recording = row("SELECT * FROM PPS_SCOS WHERE SCO_ID = 151");
		assertEquals(16, recording.getLong(Sco.BYTE_COUNT));
		assertFalse(recording.getBoolean("recording-pending"));
	}

	/**
	 * Always meeting 160; requestTs names the lock owner, and version 2 with duration 65000 ms are
	 * what a successful edit records.
	 */
	static void editReady(long recording, boolean isSuccessful, long requestTs) throws Exception {
		event(160, "cmsRecordingEditReady", "isSuccessful", Boolean.toString(isSuccessful), "recordingScoId", Long.toString(recording),
			"duration", "65000", "byteCount", "2000", "account-id", "7", "requestTs", Long.toString(requestTs),
			"isCaptioningPresent", "false", "recordingJobId", "edit", "version", "2");
	}

	/**
	 * True while the recording has a recording-process-ts ACL field, whatever its value.
	 */
	static boolean locked(long recording) throws Exception {
		try (Context ctx = new Context("test")) {
			return !ctx.prepareStatement("SELECT * FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID = ?", recording,
				FieldName.AF_RECORDING_PROCESS_TS).getRows().isEmpty();
		}
	}

	/**
	 * 161 is CAS-delivered and locked by request 555, and 162 is locked by 777; an edit event
	 * releases a lock only when its requestTs matches.
	 */
	@Test
	void editReadyRecordsTheEditAndReleasesOnlyItsOwnLock() throws Exception {
		meeting(160);
		sql("INSERT INTO PPS_ACL_FIELDS VALUES (161, ?, 'true'), (161, ?, '555'), (162, ?, '777')", FieldName.AF_CAS_DELIVERED_RECORDING,
			FieldName.AF_RECORDING_PROCESS_TS, FieldName.AF_RECORDING_PROCESS_TS);
		// Drops posts from earlier tests so that the poll below gets this edit's delete event.
		casEvents.clear();
		editReady(161, true, 555);
		Row recording = row("SELECT * FROM PPS_SCOS WHERE SCO_ID = 161");
		assertEquals(2, recording.getLong(Sco.VERSION));
		// 65000 ms is 65 s, shown as "00:01:05".
		assertEquals("00:01:05", recording.getString(Sco.EDITED_DURATION));
		assertFalse(locked(161));
		// Waits up to 10 seconds for CAS to be asked to delete version 1, one below the new
		// version 2.
		JSONObject deleted = new JSONObject(casEvents.poll(10, TimeUnit.SECONDS));
		assertEquals("editRecordingVersionDelete", deleted.get("eventId"));
		assertEquals(161, deleted.getLong("recordingScoId"));
		assertEquals(1, deleted.getLong("version"));
		// another request's lock stays; a failed edit records nothing and still releases its lock
		editReady(162, false, 555);
		assertTrue(locked(162));
		// With the matching 777 the lock goes, yet VERSION stays null because the edit failed.
		editReady(162, false, 777);
		assertFalse(locked(162));
		assertTrue(row("SELECT * FROM PPS_SCOS WHERE SCO_ID = 162").isNull(Sco.VERSION));
	}

	/**
	 * Three event types are each handed to their own meeting-core action, which gets sco-id "170"
	 * from the ticket, plus the event's own parameters.
	 */
	@Test
	void meetingEventsReachTheMeetingCoreWithTheMeetingScoId() throws Exception {
		meeting(170);
		event(170, "CASSipEvent", "callId", "c1");
		event(170, "CASRecordingEvent");
		event(170, "cmsCaptioningStarted", "captionToken", "tok");
		assertEquals("c1", meetingCore.get("process-cas-sip-event").getString("callId"));
		assertEquals("170", meetingCore.get("process-cas-sip-event").getString("sco-id"));
		assertEquals("170", meetingCore.get("process-cas-recording-event").getString("sco-id"));
		assertEquals("170", meetingCore.get("cas-captioning-started").getString("sco-id"));
		assertEquals("tok", meetingCore.get("cas-captioning-started").getString("captionToken"));
	}

	/**
	 * Each malformed call is a StatusException: an unknown eventId, no eventId, ticket T0 (no
	 * meeting 0 is ever made), and an unknown action, whose code is "invalid".
	 */
	@Test
	void unknownEventTicketOrActionAndMissingEventIdAreErrors() throws Exception {
		meeting(180);
		assertThrows(StatusException.class, () -> event(180, "noSuchEvent"));
		assertThrows(StatusException.class, () -> dispatch("process-cas-event", Map.of("channelTicket", "T180")));
		assertThrows(StatusException.class, () -> dispatch("process-cas-event", Map.of("channelTicket", "T0", "eventId", "CASSipEvent")));
		assertEquals("invalid", assertThrows(StatusException.class, () -> dispatch("no-such-action", Map.of())).getCode());
	}

	/**
	 * The ticket's CAS_SERVER_API_URL is pointed at the local CAS server, so the transcript event
	 * posted for asset 1900 (meeting 190's) arrives in casEvents.
	 */
	@Test
	void transcriptUpdateGoesToTheCasServerOfTheAssetsTicket() throws Exception {
		meeting(190);
		sql("UPDATE PPS_ASSET_CHANNEL_TICKETS SET CAS_SERVER_API_URL = 'http://localhost:18090/events' WHERE CHANNEL_TICKET = 'T190'");
		casEvents.clear();
		try (Context ctx = new Context("test")) {
			CASEventManager.sendTranscriptUpdatedEvent(ctx, 2, "view", true, "tk", new Id(1900), new Id(5), new Date(0), null);
		}
		JSONObject event = new JSONObject(casEvents.poll(10, TimeUnit.SECONDS));
		assertEquals("transcriptUpdated", event.get("eventId"));
		assertEquals("T190", event.get("channelTicket"));
		// Date(0) is sent as UTC with milliseconds, and the principal id 5 as the string "5".
		assertEquals("1970-01-01T00:00:00.000Z", event.get("dateCreated"));
		assertEquals("5", event.get("principalId"));
	}
}
