/*
 * Receives CAS callback events under the action name process-cas-event and handles each by its
 * eventId. Most events first resolve a channel ticket to a meeting sco and asset. They are then
 * either forwarded to the cluster host recorded as primary for that sco, or handled locally by
 * updating ACL fields, storing URLs, processing recordings, or dispatching follow-on actions on a
 * fresh Context that is closed afterwards. Forwarding marks the request with reRoutedFrom, so a
 * second hop throws instead of looping. Failures inside execute leave as an internal error, and a
 * nested handler constructed by the static initializer serves webrtc-info lookups.
 */
package com.adobe.connect.webrtc;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AssetChannelTicket;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;

import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CASActionHandler extends ActionHandler {

	/**
	 * Shared with the nested WebRTCInfo handler, which logs through it too.
	 */
	static final Logger logger = LogManager.getLogger(CASActionHandler.class);

	static { new WebRTCInfo(); } // self-register this one

    /**
     * Creating the instance forces class initialization, which also runs the static block that
     * constructs WebRTCInfo; any Throwable from either is logged and swallowed rather than
     * reaching the caller.
     */
    public static void initialize() {
    	try {
    		new CASActionHandler();
    	} catch(Throwable t) {
    		logger.error("error on init", t);
    	}
    }

	@Override
	public String getName() {
		// Forwarded requests are sent to the other host under this same name, through getName() in
		// routeToCorrectServer.
		return "process-cas-event";
	}

	@Override
	public int getUpdate() {
		return 2;
	}

	@Override
	public long getAccess() {
		return 0L;
	}

	@Override 
	public String getModuleId() { 
		return "MEETING"; 
	}

	/**
	 * @return name of host that handled this event, or null if we processed it ourselves
	 */
	private String routeToCorrectServer(Context ctx, Id scoId, ActionRequest req, ActionResponse resp) throws Exception {

		// The sco's primary host id is compared as a string with this server's own database id;
		// for example, primary-host-id "7" on a server whose host id is 7 means the event is
		// handled here and null is returned.
		String activeHostId = CommServerDAL.getHostIds(ctx, scoId).getString("primary-host-id");

		// check that we can find the host id
		if (activeHostId == null) {
			throw new Exception("no active host found for sco " + scoId);
		}
		
		if (activeHostId.equals(Long.toString(ConfigProperty.hostId.getDatabaseId()))) {
			return null; // no need to reroute, correct server.
		}
		
		// check if this is already been re-routed
		if (req.contains("reRoutedFrom")) {
			// don't reroute again or we can get into a loop.
			throw new Exception("this request has already been routed from " + req.getString("reRoutedFrom"));
		}

		// pass along to the correct server
		String hostTicket = Scheduler.getHostInfo(activeHostId, Host.TICKET);
		// Both the ticket and the name come from the scheduler's host info for the primary host
		// and are passed to the cluster call.
		String hostName = Scheduler.getHostInfo(activeHostId, Host.NAME);
		// flag that this was rerouted so we don't get into a loop if there's an issue.
		req.set("reRoutedFrom", ConfigProperty.hostId.getDatabaseId()); 
		// The request now carries reRoutedFrom and runs under this handler's own action name, so
		// the receiving host re-enters execute; if that host is not primary either, the marker
		// makes it throw instead of forwarding again.
		ClusterHandler.callAction(ctx, hostName, hostTicket, getName(), req);
		
		// A non-null return tells execute to stop handling the event locally.
		return hostName;
	}

	/**
	 * Accepts only an id listed in the ticket's comma-separated RECORDING_SCO_IDS; for example,
	 * "101,,205" with id 205 passes and the empty segment is skipped, while a null list or no
	 * match falls through to the exception.
	 */
	private void validateRecordingScoId(Row channelTicket, Id scoId) throws Exception {
		String recordingScoIds = channelTicket.getString(AssetChannelTicket.RECORDING_SCO_IDS);
		if (recordingScoIds != null) {
			for (String s : recordingScoIds.split(",")) {
				if (!s.isEmpty() && s.equals(Long.toString(scoId.getDatabaseId()))) {
					return;
				}
			}
		}
		throw new Exception("recording sco id " + scoId.getDatabaseId() + " is invalid for channelTicket for asset id " + 
			channelTicket.getString(AssetChannelTicket.ASSET_ID) 
			+ ", valid ids: " + recordingScoIds);
	}

	/**
	 * Reads the sco's AF_CAS_DELIVERED_RECORDING ACL field; a missing row (NoData) and a null
	 * value both count as false, and only a true result is logged.
	 */
	public static boolean isCASDeliveredSco(Context ctx, Id scoId) throws Exception {
		boolean result;
		try {
			Row r = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_CAS_DELIVERED_RECORDING);
			if (r.isNull(AclField.VALUE)) {
				return false;
			}
			result = r.getBoolean(AclField.VALUE);
		} catch(StatusException.NoData e) {
			result = false;
		}

		if (result) {
			logger.info("sco-id={} is CAS delivered SCO", scoId.getDatabaseId());
		}
		return result;
	}

	/**
	 * Uses the same lookup pattern as isCASDeliveredSco for the account's
	 * AF_CREATE_CAS_DELIVERED_RECORDINGS field, but a missing row or null value falls back to the
	 * configured webRTCCreateCASDeliveredRecordings instead of false.
	 */
	public static boolean canCreateCASDeliveredRecordings(Context ctx, Id accountId) throws Exception {
		boolean defaultValue = ConfigProperty.webRTCCreateCASDeliveredRecordings;
        boolean result;
        try {
            Row r = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_CREATE_CAS_DELIVERED_RECORDINGS);
            if (r.isNull(AclField.VALUE)) {
                return defaultValue;
            }
            result = r.getBoolean(AclField.VALUE);
        } catch(StatusException.NoData e) {
            result = defaultValue;
        }

        return result;
	}

	/**
	 * Compares database ids so that an event naming an asset other than the sco's latest asset
	 * throws instead of acting on the current one.
	 */
	private void verifyThatAssetIsForLatestMeetingVersion(Context ctx, Id scoId, Id assetId) throws Exception {
		Id currentAssetId = ConnectApplicationServerDAL.getLatestScoAssetId(ctx, scoId);
		if (currentAssetId.getDatabaseId() != assetId.getDatabaseId()) {
			throw new Exception("wrong asset Id, expecting " + assetId + ", but latest asset id is " + currentAssetId);
		}
	}

	/**
	 * Every eventId except cmsRecordingEditReady needs channelTicket to resolve to a ticket row,
	 * which supplies the scoId and assetId used by the cases below; anything thrown, including an
	 * unknown eventId, is rethrown as StatusException.InternalError.
	 */
	@Override
	protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
		try {
			// any CAS API keeps these two parameters
			String channelTicket = req.getString("channelTicket");
			// xRequestId is optional and only prefixes log lines; when it is absent, a placeholder
			// keeps those lines readable.
			String xRequestId = req.getStringValue("xRequestId");
			if (xRequestId != null) {
				logger.info("{} CAS event: {}", xRequestId, req.toQueryString());
			} else {
				xRequestId = "(xRequestId not provided)";
			}
			// These stay null for cmsRecordingEditReady, so that case must not use scoId, assetId
			// or the ticket row.
			Row aChannelTicket=null;
			Id assetId=null,scoId=null;
			String eventId = req.getString("eventId");
			// cmsRecordingEditReady events are handled without looking up the channel ticket
			if(!eventId.equalsIgnoreCase("cmsRecordingEditReady") )
			{
				aChannelTicket = ConnectApplicationServerDAL.getChannelTicket(ctx, channelTicket);
				assetId = aChannelTicket.getId(AssetChannelTicket.ASSET_ID);
				scoId = aChannelTicket.getId(AssetChannelTicket.SCO_ID);
			}
			String routedToServer;
			switch(eventId) {
				// Only the primary host stores the URLs and notifies the client; a forwarded copy
				// does that work on the other host.
				case "meetingClusterSelected":
					String casServerApiUrl = req.getString("casServerApiUrl");
					String casClientApiUrl = req.getString("casClientApiUrl");
					logger.info("received CAS urls {}, server: {}, client: {}", xRequestId, casServerApiUrl, casClientApiUrl);
					routedToServer = routeToCorrectServer(ctx, scoId, req, resp);
					if (routedToServer != null) {
						logger.info("{} event re-routed to correct server: {}", xRequestId, routedToServer);
					} else {
						// store the urls in the channel ticket so we can look them up in any follow-on events
						ConnectApplicationServerDAL.setCasUrlForChannelTicket(ctx, channelTicket, casServerApiUrl, casClientApiUrl);
						// notify the client api of the cas-client-api-url-received event so client can proceed
						Context aCtx = new Context("cas-client-api-url-received");
						try {
							ActionRequest clientApiReceived = new ActionRequest(new HashMap(), aCtx);
							clientApiReceived.set(Sco.ID, scoId);
							clientApiReceived.set("casClientApiUrl", casClientApiUrl);
							ActionResponse response = new ActionResponse();
							aCtx.dispatch("cas-client-api-url-received", clientApiReceived, response);
						} catch(Throwable t) {
							// can get an error if we're at startup and the system isn't yet ready to 
							// dispatch the event. That's ok, the client will poll and get the url.
							logger.warn("{} ignoring race condition sending event to meeting core on startup; client polling will fix: {}", 
								xRequestId, t.toString());
						} finally {
							// Closed on every path, including after a swallowed dispatch error.
							aCtx.close();
						}
					}
					break;
				// The asset check runs before routing, so a stale event fails on whichever host
				// receives it and is never forwarded.
				case "cmsRecordingStarted":
					verifyThatAssetIsForLatestMeetingVersion(ctx, scoId, assetId);
					// send actual response
					routedToServer = routeToCorrectServer(ctx, scoId, req, resp);
					if (routedToServer != null) {
						logger.info("{} event re-routed to correct server: {}", xRequestId, routedToServer);
						break;
					}
					
					// The start time may arrive as epoch milliseconds or as ISO 8601 text;
					// parseCASDate accepts either.
					Date recordingStartTime = CASEventManager.parseCASDate(req.getString("cmsRecordingStartTime"));
					Id recordingScoId = req.getId("recordingScoId");
					validateRecordingScoId(aChannelTicket, recordingScoId);
                    // Only the case-insensitive string "true" turns on CAS delivery; an absent
                    // value or any other text means false.
                    boolean isCASDeliveredRecording = Boolean.TRUE.toString().equalsIgnoreCase(req.getStringValue("isCASDeliveredRecording"));
					processCASRecordingStartedResponse(ctx, scoId, recordingScoId, recordingStartTime, isCASDeliveredRecording);
					break;
				// No asset-version check is made here, and whether the recording is CAS delivered
				// is read back from the ACL flag written at recording start rather than taken from
				// this request.
				case "cmsRecordingReady":
					routedToServer = routeToCorrectServer(ctx, scoId, req, resp);
					if (routedToServer != null) {
						logger.info("{} event re-routed to correct server: {}", xRequestId, routedToServer);
						break;
					}

					recordingScoId = req.getId("recordingScoId");
					String duration = req.getString("duration");
					String byteCount = req.getString("byteCount");
					validateRecordingScoId(aChannelTicket, recordingScoId);

					isCASDeliveredRecording = isCASDeliveredSco(ctx, recordingScoId);

					if (isCASDeliveredRecording) {
						if (req.getStringValue("downloadUrl") != null) {
							logger.error("{} wrong parameters for cmsRecordingReady event: CAS delivered recording should not have downloadUrl", xRequestId);
							// A CAS delivered recording must not carry a downloadUrl; like any
							// other failure, this throw is wrapped into InternalError by the outer
							// catch.
							throw new StatusException.Invalid.NotAllowed("downloadUrl", 0);
						}
						CASRecordingProcessor.processCASRecording(recordingScoId, duration, byteCount);
						// fall through to clear the Recording to Pending status

						//Clear the Recording to Pending status
						try { 
							ConnectApplicationServerDAL.clearWebRTCRecordingPendingStatus(ctx, recordingScoId);
						} catch (StatusException.NoData nd) {
							//case when multpile completed events arrive near same time, we should have recorded it successfully, one should mark the pending flag to false
							logger.warn("{} recording with recordingScoId={} had no pending actions during cmsRecordingReady event", xRequestId, recordingScoId.getDatabaseId());
						}
					} else {
						// Recordings not flagged as CAS delivered are processed from the download
						// URL, digest and job id; the pending status is not cleared on this
						// branch.
						String downloadUrl = req.getString("downloadUrl");
						String sha256Digest = req.getString("base64Sha256Digest");
						String recordingJobId = req.getString("recordingJobId");
						CASRecordingProcessor.processCASRecording(downloadUrl, sha256Digest, recordingScoId, channelTicket, recordingJobId, duration, byteCount);
					}
				
					break;
				// After routing, only the primary host hands the original request, with the
				// meeting sco id added, to process-cas-sip-event.
				case "CASSipEvent":
					String correctServer = routeToCorrectServer(ctx, scoId, req, resp);
					if (correctServer != null) {
						logger.info("{} event re-routed to correct server: {}", xRequestId, correctServer);
						break;
					}
					Context aCtx = new Context("CASSipEvent");
					try{
						ActionResponse response = new ActionResponse();
						req.set("sco-id", scoId); // pass the meeting sco id along to the handler
						aCtx.dispatch("process-cas-sip-event", req, response);
					} finally {
						aCtx.close();
					}
					break;
				// The asset is checked against the latest version, but the event is never
				// rerouted, so process-cas-recording-event runs on whichever host received it.
				case "CASRecordingEvent":
					verifyThatAssetIsForLatestMeetingVersion(ctx, scoId, assetId);
					Context bCtx = new Context("CASRecordingEvent");
					try{
						ActionResponse response = new ActionResponse();
						req.set("sco-id", scoId); // pass the meeting sco id along to the handler
						bCtx.dispatch("process-cas-recording-event", req, response);
					} finally {
						bCtx.close();
					}
					break;
				// Runs without a ticket lookup and without routing; errors inside the inner try
				// are logged and swallowed, so only failures before it, such as reading parameters
				// or the delivered flag, reach the outer InternalError.
				case "cmsRecordingEditReady":
					boolean status = req.getBoolean("isSuccessful");
					recordingScoId = req.getId("recordingScoId");
					duration = req.getString("duration");
					byteCount = req.getString("byteCount");
					Long accountId = req.getLong("account-id");
					
					isCASDeliveredRecording = isCASDeliveredSco(ctx, recordingScoId);
					Long processTs = 0l;
					try {
						// A failed edit becomes an exception, so it skips all processing but still
						// reaches the finally that releases the lock.
						if(!status) throw new Exception("Editing failed");
						Row recProcess = ACLDAL.getAclFieldValueById(ctx, recordingScoId, FieldName.AF_RECORDING_PROCESS_TS);
						// A null stored timestamp becomes 0, which then mismatches any real
						// requestTs and only logs a warning.
						processTs = recProcess.isNull("value") ? 0l : recProcess.getLong("value");
						
						// Sanity check: Check if the Timestamps matches as well
                        if (!processTs.equals(req.getLong("requestTs")))
                            logger.warn("Request Timestamp does not match locked Request Id.");
                        duration = (duration.length()==0) ? "0" : duration;
                        // Duration is in milliseconds; for example, "3723500" gives 3723.5
                        // seconds, rounded to 3724 and formatted as 01:02:04, and an empty string
                        // gives 00:00:00.
                        float dur = Integer.parseInt(duration);
                        int recordingDuration = Math.round(dur/1000);
                        String formatedDuration = new Formatter().format("%02d:%02d:%02d", recordingDuration/3600,
                                (recordingDuration/60) % 60, recordingDuration%60).toString();
                        boolean isCaptioningPresent = req.getBoolean("isCaptioningPresent");
 						// When absent, downloadUrl defaults to an empty string and the digest to
 						// an empty Optional.
 						String downloadUrl = req.contains("downloadUrl")? req.getString("downloadUrl") : "";
 						Optional<String> sha256Digest = req.contains("base64Sha256Digest")? Optional.of(req.getString("base64Sha256Digest")) : Optional.empty();
                        String recordingJobId = req.getString("recordingJobId");

                        // This request carries the edit metadata (version and edited duration) and
                        // is handed, together with its response, to processCASEditRecording.
                        ActionRequest sco_edit_req = new ActionRequest(new HashMap(), ctx);
                        ActionResponse sco_edit_res = new ActionResponse();

                        sco_edit_req.set("sco-id", recordingScoId);
                        sco_edit_req.set("edit-info", true);
						sco_edit_req.set("version", req.getLong("version"));
						sco_edit_req.set("edited-duration", formatedDuration);
						sco_edit_req.set("cas-edit-recording", true);

                        CASRecordingProcessor.processCASEditRecording(ctx, downloadUrl, sha256Digest, recordingScoId, req.getLong("version"), channelTicket, recordingJobId, 
														formatedDuration, byteCount, sco_edit_req, sco_edit_res, isCASDeliveredRecording, isCaptioningPresent);
						// Send edit_recording_version_delete event if status is true (success)
						if(status && isCASDeliveredRecording) 
							CASEventQueue.sendCASEditRecordingVersionDeleteEvent(accountId, recordingScoId.getDatabaseId(), req.getLong("version") - 1 );
					} catch(Throwable e) {
						// Catching Throwable means the event returns normally to the caller even
						// when the edit failed or processing threw.
						logger.error("{} error in handling cmsrecordingeditdone event: {}", xRequestId, e.toString());
					} finally {
						// Always release the lock, also on error
						recordingScoId = req.getId("recordingScoId");
						// Both values are re-read from the request, so the lock on the recording
						// sco is released even when the try failed before using them.
						Long requestTs = req.getLong("requestTs");
						CASRecordingProcessor.tryToReleaseRecordingScoLock(ctx, recordingScoId, requestTs);

					}
					break;
				// As with recording start, the asset check comes before routing, and only the
				// primary host dispatches cas-captioning-started with the caption token.
				case "cmsCaptioningStarted":
					verifyThatAssetIsForLatestMeetingVersion(ctx, scoId, assetId);
					// send actual response
					String routedCaptioningEventToServer = routeToCorrectServer(ctx, scoId, req, resp);
					if (routedCaptioningEventToServer != null) {
						logger.info("{} event re-routed to correct server: {}", xRequestId, routedCaptioningEventToServer);
						break;
					}
					String captionToken = req.getString("captionToken");
					processCASCaptioningStartedResponse(ctx, scoId, captionToken);
					break;
				default:
					throw new Exception(xRequestId + " unhandled eventId: " + eventId);
			}
		} catch(Throwable t) {
			throw new StatusException.InternalError(t);
		}
	}

	/**
	 * Marks the recording sco with AF_USE_WEBRTC_AUDIO_VIDEO, and with AF_CAS_DELIVERED_RECORDING
	 * when asked; isCASDeliveredSco later reads that second flag at cmsRecordingReady and edit
	 * time. It then dispatches cas-recording-started for the meeting sco, with the start time in
	 * epoch milliseconds.
	 */
	public static void processCASRecordingStartedResponse(Context ctx, Id meetingScoId, Id recordingScoId, Date casRecordingStartTime, boolean isCASDeliveredRecording) throws Exception {

		// set flag that this is a CAS recording
		AclField field = new AclField();
		field.set(AclField.ID, recordingScoId);
		field.set(AclField.FIELD_ID, FieldName.AF_USE_WEBRTC_AUDIO_VIDEO);
		field.set(AclField.VALUE, "true");
		ctx.update(field);

		if (isCASDeliveredRecording) {
			// set flag that this is a CAS-delivered recording for easy identification
			AclField field2 = new AclField();
			field2.set(AclField.ID, recordingScoId);
			field2.set(AclField.FIELD_ID, FieldName.AF_CAS_DELIVERED_RECORDING);
			field2.set(AclField.VALUE, "true");
			ctx.update(field2);
		}

		// notify the client api of the cas-recording-started event so client can proceed
		Context aCtx = new Context("cas-recording-started");
		try {
			ActionRequest casRecordingStart = new ActionRequest(new HashMap(), aCtx);
			casRecordingStart.set(Sco.ID, meetingScoId);
			casRecordingStart.set("recordingStartTime", casRecordingStartTime.getTime());
			ActionResponse response = new ActionResponse();
			aCtx.dispatch("cas-recording-started", casRecordingStart, response);
		} finally {
			aCtx.close();
		}
	}

	/**
	 * Dispatches cas-captioning-started for the meeting sco on its own Context, which is closed
	 * even if the dispatch throws; unlike the cluster-selected case, dispatch errors propagate to
	 * the caller.
	 */
	public static void processCASCaptioningStartedResponse(Context ctx, Id meetingScoId, String captionToken) throws Exception {
		// notify the client api of the cas-captioning-started event so client can proceed
		Context aCtx = new Context("cas-captioning-started");
		try {
			ActionRequest casCaptioningStart = new ActionRequest(new HashMap(), aCtx);
			casCaptioningStart.set(Sco.ID, meetingScoId);
			casCaptioningStart.set("captionToken", captionToken);
			ActionResponse response = new ActionResponse();
			aCtx.dispatch("cas-captioning-started", casCaptioningStart, response);
		} finally {
			aCtx.close();
		}
	}

    /**
     * Handles webrtc-info by logging the request and adding the row looked up for it to the
     * response under that name; when the lookup returns null, the entry is left out.
     */
    static class WebRTCInfo extends ActionHandler {

        @Override
        public String getName() { 
        	return "webrtc-info"; 
		}

        @Override
        public int getUpdate() { 
        	return 1; 
		}

        @Override
        public long getAccess() { 
        	return 5L; 
		}

        @Override 
        public String getModuleId() { 
        	return "SCO"; 
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			logger.info("webrtc-info: " + req);
			Row webRTCInfo = ConnectApplicationServerDAL.getWebRTCInfoRow(ctx, req);
			if (webRTCInfo != null) {
				resp.add("webrtc-info", webRTCInfo);
			}
		}

    }
}
