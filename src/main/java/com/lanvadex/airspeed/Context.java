package com.lanvadex.airspeed;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.stream.Collectors;

/** A unit of work on the database. Its connection opens when first needed and closes with close(). */
public class Context implements AutoCloseable {
	private final String name;
	private Connection connection;

	public Context(String name) {
		this.name = name;
	}

	/** The values are bound to the statement's parameters in order. */
	public Statement prepareStatement(String sql, Object... values) throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(ConfigProperty.databaseUrl);
		}
		return new Statement(connection.prepareStatement(sql), values);
	}

	public Info.Fields getFields(Info info) {
		return info.getFields();
	}

	/** Writes the values set on the model, inserting or updating the row that its primary key names. */
	public void update(Info info) throws SQLException {
		Info.Fields fields = info.getFields();
		String columns = info.keySet().stream().map(Statement::column).collect(Collectors.joining(", "));
		String keys = fields.keys.stream().map(Statement::column).collect(Collectors.joining(", "));
		prepareStatement("MERGE INTO " + fields.table + " (" + columns + ") KEY (" + keys + ") VALUES ("
			+ "?, ".repeat(info.size() - 1) + "?)", info.values().toArray()).update();
	}

	/** Runs, in this process, the handler registered under that action name. */
	public void dispatch(String action, ActionRequest req, ActionResponse resp) throws Exception {
		for (ActionHandler handler : ActionDispatcher.handlers) {
			if (handler.getName().equals(action)) {
				handler.execute(this, req, resp);
				return;
			}
		}
		throw new StatusException.Invalid("action " + action, "unknown in " + name);
	}

	@Override
	public void close() throws SQLException {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
