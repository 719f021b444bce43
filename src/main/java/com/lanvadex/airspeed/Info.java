package com.lanvadex.airspeed;

import com.lanvadex.airspeed.db.Dictionary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** A model: the values of a row of its table, which the model's static Fields describe. */
public class Info extends Row {

	public Info() {
	}

	/** An enum table is read whole at the start, by Init.initEnumTables(). */
	public Info(boolean enumTable) {
		if (enumTable) {
			Dictionary.addEnumTable(this);
		}
	}

	/** null for a model that has no table here */
	protected Fields getFields() {
		return null;
	}

	/** A table and its fields; each add gives the field's name back. */
	public static class Fields {
		public final String table;
		final List<String> keys = new ArrayList<>();

		public Fields(String table) {
			this.table = table;
		}

		public String primaryKey(String name) {
			keys.add(name);
			return name;
		}

		public String addLong(String name) {
			return name;
		}

		public String addString(String name) {
			return name;
		}

		public Enum addEnum(String name) {
			return new Enum();
		}
	}

	/** The named values of an enum field. */
	public static class Enum extends LinkedHashMap<Long, String> {
		public String add(long value, String name) {
			put(value, name);
			return name;
		}
	}
}
