/*
 * Holds an action's parameters as a Row and can turn them back into a URL query.
 */
package com.lanvadex.airspeed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/** An action's parameters. What getString (and so getId, getLong, getBoolean) reads is required. */
public class ActionRequest extends Row {

	public ActionRequest(Map<String, ?> parameters, Context ctx) {
		// Every entry is copied, so a Row or another request can seed a new one, as ClusterHandler
		// does before adding action and ticket.
		putAll(parameters);
	}

	@Override
	public String getString(String name) throws StatusException {
		// An absent key and a null value both count as missing. Row's getId, getLong and
		// getBoolean all go through this override.
		String value = getStringValue(name);
		if (value == null) {
			throw new StatusException.Invalid(name, "missing");
		}
		return value;
	}

	public boolean contains(String name) {
		return containsKey(name);
	}

	public String toQueryString() {
		// Keys and values are form-encoded as UTF-8, in insertion order, so {a=1, b=x y} gives
		// a=1&b=x+y. A null value becomes the text null.
		return entrySet().stream()
			.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
			.collect(Collectors.joining("&"));
	}
}
