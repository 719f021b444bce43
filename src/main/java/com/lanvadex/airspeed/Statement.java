package com.lanvadex.airspeed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** A prepared statement with its values bound. A column such as PERMISSION_ID is read as the field permission-id. */
public class Statement {
	private final PreparedStatement statement;

	Statement(PreparedStatement statement, Object... values) throws SQLException {
		this.statement = statement;
		for (int i = 0; i < values.length; i++) {
			// an Id is stored as its number
			statement.setObject(i + 1, values[i] instanceof Id ? ((Id) values[i]).getDatabaseId() : values[i]);
		}
	}

	public Rows getRows() throws SQLException {
		Rows rows = new Rows();
		try (statement; ResultSet rs = statement.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Row row = new Row();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.set(meta.getColumnLabel(i).toLowerCase().replace('_', '-'), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The first row; NoData when there is none. */
	public Row getRow() throws Exception {
		String query = statement.toString();
		Rows rows = getRows();
		if (rows.isEmpty()) {
			throw new StatusException.NoData(query);
		}
		return rows.get(0);
	}

	/** The number of rows changed. */
	public int update() throws SQLException {
		try (statement) {
			return statement.executeUpdate();
		}
	}

	static String column(String field) {
		return field.toUpperCase().replace('-', '_');
	}
}
