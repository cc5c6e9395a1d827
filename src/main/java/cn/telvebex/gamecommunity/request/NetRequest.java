/*
 * Turns the raw answer of a request into a Response and routes it: a body that cannot be parsed or
 * that carries exceptionClass goes to onFailure, and any other body goes to onSuccess. Subclasses
 * override those two no-op hooks and the path and method. launch passes the request to
 * GameCommunityMain. Errors reported through onResponseError are posted to the main handler before
 * onFailure runs.
 */
package cn.telvebex.gamecommunity.request;

import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.response.Response;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;

/**
 * A request whose JSON answer is parsed into a {@link Response}: a server error goes to
 * {@link #onFailure(String)} with the server's message, any other answer to {@link #onSuccess(Object)}.
 */
public abstract class NetRequest extends BaseRequest {

	/**
	 * Fixed at construction; the no-argument constructor supplies an empty RequestArgs.
	 */
	private final RequestArgs mArgs;

	public NetRequest() {
		this(new RequestArgs());
	}

	public NetRequest(RequestArgs args) {
		mArgs = args;
	}

	@Override
	public RequestArgs getArgs() {
		return mArgs;
	}

	public String getRelatedPath(String name) {
		// Returns the name unchanged.
		return name;
	}

	public void launch() {
		GameCommunityMain.makeRequest(this);
	}

	public void onSuccess(Object rspObj) {
	}

	public void onFailure(String errorInfo) {
	}

	@Override
	public void onResponse(int statusCode, byte[] body) {
		Response rsp;
		try {
			// The HTTP status code is not checked; any body that is not valid UTF-8 JSON ends in
			// the unexpected-format failure.
			rsp = Response.parse(new String(body, "UTF-8"));
		} catch (Exception e) {
			onFailure(GameCommunityMain.getRString(ResourcesUtil.getString("gc_unexpected_response_format")));
			return;
		}
		// Only the presence of the exceptionClass key decides failure; the status field is not
		// read here.
		if (rsp.getJson().has("exceptionClass"))
			onFailure(rsp.getMessage());
		else
			onSuccess(rsp);
	}

	/**
	 * Also called on the caller's thread when there is no network, so the failure goes to the main handler.
	 */
	@Override
	public void onResponseError(final String message) {
		// Posting here also delivers failures raised on a worker thread to the main thread.
		GameCommunityMain.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				onFailure(message);
			}
		});
	}
}
