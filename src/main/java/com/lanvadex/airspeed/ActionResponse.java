package com.lanvadex.airspeed;

/** The rows an action answers with, as XML: an element a row holding an element a field. */
public class ActionResponse {
	private final StringBuilder xml = new StringBuilder();

	public void add(String name, Row row) {
		xml.append('<').append(name).append('>');
		row.forEach((field, value) -> {
			if (value != null) {
				String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				xml.append('<').append(field).append('>').append(text).append("</").append(field).append('>');
			}
		});
		xml.append("</").append(name).append('>');
	}

	public String toXml() {
		return xml.toString();
	}
}
