package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** Calls an action on another server of the cluster. */
public class ClusterHandler {
	private static final HttpClient client = HttpClient.newHttpClient();

	/** The host name may carry a port. Throws unless that server answers ok. */
	public static void callAction(Context ctx, String hostName, String hostTicket, String action, ActionRequest req) throws Exception {
		ActionRequest call = new ActionRequest(req, ctx);
		call.set("action", action);
		call.set("ticket", hostTicket);
		URI uri = URI.create("http://" + hostName + "/api/xml?" + call.toQueryString());
		String answer = client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
		if (!answer.contains("<status code=\"ok\"/>")) {
			throw new Exception(hostName + " answered " + action + " with " + answer);
		}
	}
}
