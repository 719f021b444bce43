package com.adobe.connect.webrtc;

import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AssetChannelTicket;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Posts events to CAS as JSON, one at a time on a thread of its own, so they go out in the order
 * they were sent and the sender does not wait. A failure is logged.
 */
public class CASEventQueue {
	private static final Logger logger = LogManager.getLogger(CASEventQueue.class);
	private static final HttpClient client = HttpClient.newHttpClient();
	private static final ExecutorService queue = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "cas-event-queue");
		thread.setDaemon(true);
		return thread;
	});

	/** to the CAS server stored on that channel ticket */
	public static void sendEstablishedChannelEvent(String channelTicket, String eventId, Map<String, String> values) {
		send(new JSONObject(values).put("eventId", eventId).put("channelTicket", channelTicket), () -> {
			try (Context ctx = new Context("cas-event-queue")) {
				return ConnectApplicationServerDAL.getChannelTicket(ctx, channelTicket).getString(AssetChannelTicket.CAS_SERVER_API_URL);
			}
		});
	}

	/** to the configured CAS url */
	public static void sendCASEditRecordingVersionDeleteEvent(Long accountId, long recordingScoId, long version) {
		send(new JSONObject().put("eventId", "editRecordingVersionDelete").put("accountId", accountId)
			.put("recordingScoId", recordingScoId).put("version", version), () -> ConfigProperty.casUrl);
	}

	private static void send(JSONObject event, Callable<String> url) {
		queue.execute(() -> {
			try {
				HttpRequest post = HttpRequest.newBuilder(URI.create(url.call())).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(event.toString())).build();
				int status = client.send(post, HttpResponse.BodyHandlers.discarding()).statusCode();
				if (status >= 300) {
					throw new Exception("CAS answered " + status);
				}
			} catch (Exception e) {
				logger.error("sending CAS event {} failed: {}", event, e.toString());
			}
		});
	}
}
