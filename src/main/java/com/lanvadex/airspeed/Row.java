package com.lanvadex.airspeed;

import java.util.LinkedHashMap;

/** One record's values by field name, such as a database row or a model to write. */
public class Row extends LinkedHashMap<String, Object> {

	public void set(String name, Object value) {
		put(name, value);
	}

	/** null when the value is missing */
	public String getStringValue(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public String getString(String name) throws StatusException {
		return getStringValue(name);
	}

	public Id getId(String name) throws StatusException {
		return new Id(getLong(name));
	}

	public long getLong(String name) throws StatusException {
		return Long.parseLong(getString(name));
	}

	public boolean getBoolean(String name) throws StatusException {
		return Boolean.parseBoolean(getString(name));
	}

	public boolean isNull(String name) {
		return get(name) == null;
	}
}
