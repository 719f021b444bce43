package com.lanvadex.airspeed;

/** A database id. Its text is the bare number, so an Id can stand wherever the number is written. */
public class Id {
	private final long databaseId;

	public Id(long databaseId) {
		this.databaseId = databaseId;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	@Override
	public String toString() {
		return Long.toString(databaseId);
	}
}
