/*
 * Declares what Client needs from a request: the arguments, the path and the HTTP method to build
 * the call. The result comes back through onResponse, or through onResponseError on a network
 * failure.
 */
package cn.telvebex.gamecommunity.request;

/**
 * A request that {@link Client} sends to the community server.
 */
public abstract class BaseRequest {

	/**
	 * Whether the request is sent only for a logged-in user (it waits in the queue otherwise).
	 */
	public boolean wantsLogin() {
		return false;
	}

	public abstract RequestArgs getArgs();

	public abstract String path();

	public abstract String method();

	public abstract void onResponse(int statusCode, byte[] body);

	public abstract void onResponseError(String message);
}
