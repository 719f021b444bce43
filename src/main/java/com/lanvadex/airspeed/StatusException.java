/*
 * Signals a failed action; ActionServlet writes getCode() into the response's status element, and
 * each subclass fixes its code.
 */
package com.lanvadex.airspeed;

/** A failed action; its code is the status that the response shows. */
public class StatusException extends Exception {
	private final String code;

	public StatusException(String code, String message, Throwable cause) {
		// The message begins with the code, so NoData("x") reads no-data: x.
		super(code + ": " + message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static class NoData extends StatusException {
		public NoData(String what) {
			super("no-data", what, null);
		}
	}

	public static class Invalid extends StatusException {
		public Invalid(String field, String subcode) {
			super("invalid", field + " " + subcode, null);
		}

		public static class NotAllowed extends Invalid {
			public NotAllowed(String field, int value) {
				// NotAllowed("type", 3) keeps the invalid code, with the message invalid: type
				// not-allowed 3.
				super(field, "not-allowed " + value);
			}
		}
	}

	public static class InternalError extends StatusException {
		public InternalError(Throwable cause) {
			// The cause must not be null, since its text becomes the message.
			super("internal-error", cause.toString(), cause);
		}
	}
}
