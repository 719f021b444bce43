package com.adobe.connect.webrtc;

import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Records the recordings that CAS has finished, downloading those whose media CAS does not keep. */
public class CASRecordingProcessor {
	private static final Logger logger = LogManager.getLogger(CASRecordingProcessor.class);
	private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

	/** A CAS-delivered recording: CAS keeps the media, so only its duration and size are recorded. */
	public static void processCASRecording(Id recordingScoId, String duration, String byteCount) throws Exception {
		try (Context ctx = new Context("process-cas-recording")) {
			Sco sco = new Sco();
			sco.set(Sco.ID, recordingScoId);
			sco.set(Sco.DURATION, duration);
			sco.set(Sco.BYTE_COUNT, byteCount);
			ctx.update(sco);
		}
	}

	/** Downloads the recording into the content folder, records it and clears its pending status. */
	public static void processCASRecording(String downloadUrl, String sha256Digest, Id recordingScoId, String channelTicket,
			String recordingJobId, String duration, String byteCount) throws Exception {
		download(downloadUrl, Optional.of(sha256Digest), recordingScoId, recordingJobId);
		processCASRecording(recordingScoId, duration, byteCount);
		try (Context ctx = new Context("process-cas-recording")) {
			ConnectApplicationServerDAL.clearWebRTCRecordingPendingStatus(ctx, recordingScoId);
		} catch (StatusException.NoData nd) {
			// the same event sent twice finds the recording no longer pending
			logger.warn("recording {} of channel {} was not pending", recordingScoId, channelTicket);
		}
	}

	/** Records the edit that the caller put into scoEditReq, downloading the edited version unless CAS keeps it. */
	public static void processCASEditRecording(Context ctx, String downloadUrl, Optional<String> sha256Digest, Id recordingScoId,
			long version, String channelTicket, String recordingJobId, String formatedDuration, String byteCount,
			ActionRequest scoEditReq, ActionResponse scoEditRes, boolean isCASDeliveredRecording, boolean isCaptioningPresent) throws Exception {
		if (!isCASDeliveredRecording) {
			download(downloadUrl, sha256Digest, recordingScoId, recordingJobId);
		}
		Sco sco = new Sco();
		sco.set(Sco.ID, recordingScoId);
		sco.set(Sco.VERSION, scoEditReq.getLong("version"));
		sco.set(Sco.EDITED_DURATION, scoEditReq.getString("edited-duration"));
		sco.set(Sco.BYTE_COUNT, byteCount);
		ctx.update(sco);
		logger.info("recording {} version {} of channel {} recorded, captions: {}", recordingScoId, version, channelTicket, isCaptioningPresent);
	}

	/** Removes the recording's lock when it holds requestTs; another request's lock stays. */
	public static void tryToReleaseRecordingScoLock(Context ctx, Id recordingScoId, Long requestTs) throws Exception {
		int released = ctx.prepareStatement("DELETE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID = ? AND VALUE = ?",
			recordingScoId, FieldName.AF_RECORDING_PROCESS_TS, requestTs.toString()).update();
		logger.info("lock {} of recording {} released: {}", requestTs, recordingScoId, released > 0);
	}

	/** Keeps the file as CONTENT/SCO-ID/JOB-ID, only when the base64 of its SHA-256 is the digest given. */
	private static void download(String downloadUrl, Optional<String> sha256Digest, Id recordingScoId, String recordingJobId) throws Exception {
		Path file = Paths.get(ConfigProperty.contentFolder, recordingScoId.toString(), recordingJobId);
		Files.createDirectories(file.getParent());
		Path part = Files.createTempFile(file.getParent(), recordingJobId, ".part");
		try {
			HttpResponse<InputStream> answer = client.send(HttpRequest.newBuilder(URI.create(downloadUrl)).build(), HttpResponse.BodyHandlers.ofInputStream());
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			// hashed as it is written, so the file is read once
			try (InputStream in = new DigestInputStream(answer.body(), sha256)) {
				if (answer.statusCode() != 200) {
					throw new Exception(downloadUrl + " answered " + answer.statusCode());
				}
				Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
			}
			String digest = Base64.getEncoder().encodeToString(sha256.digest());
			if (sha256Digest.isPresent() && !sha256Digest.get().equals(digest)) {
				throw new Exception("digest of " + downloadUrl + " is " + digest + ", not " + sha256Digest.get());
			}
			Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(part);
		}
	}
}
