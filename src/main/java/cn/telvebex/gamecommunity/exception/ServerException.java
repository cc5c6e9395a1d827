/*
 * Carries an error class name and a message, which generate writes out as a JSON error body.
 * getMessage returns only the message set through setMessage.
 */
package cn.telvebex.gamecommunity.exception;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error answered by the community server, in the body format that {@code NetRequest} reads as a failure.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	private String mExceptionClass;

	private String mMessage;

	public void setExceptionClass(String exceptionClass) {
		mExceptionClass = exceptionClass;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	@Override
	public String getMessage() {
		return mMessage;
	}

	/**
	 * For example, generate gives {"status":-1,"exceptionClass":...,"message":...}, and NetRequest
	 * treats the presence of exceptionClass as a failure. JSONObject.put drops a key whose value
	 * is null, so a null field is left out.
	 */
	public String generate() {
		try {
			return new JSONObject().put("status", -1).put("exceptionClass", mExceptionClass).put("message", mMessage)
					.toString();
		} catch (JSONException e) {
			// The keys are constants and the number is finite, so these puts do not throw it.
			throw new IllegalStateException(e);
		}
	}
}
