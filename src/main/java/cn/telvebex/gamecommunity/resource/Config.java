/*
 * Holds one user setting and wraps two calls: listing settings from a server path the caller
 * names, and setting one value. Both need login and pass the server's text, or the parsed list,
 * straight to the callback.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.List;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;

/**
 * One of the user's settings.
 */
public class Config {
	/**
	 * Public and not filled or sent by either call here; it is left to the code that shows the
	 * settings.
	 */
	public boolean isChecked;
	private String configId;
	private String configName;
	/**
	 * Holds the setting as an int; UpdateConfig uses 1 for on and 0 for off.
	 */
	private int configValue;

	public String getConfigId() {
		return configId;
	}

	public String getConfigName() {
		return configName;
	}

	public int getConfigValue() {
		return configValue;
	}

	public interface UpdateCallback {
		void onSuccess(String statusMsg);

		void onFailure(String exceptionMsg);
	}

	public interface ListCallback {
		void onSuccess(List<Config> cfgList);

		void onFailure(String exceptionMsg);
	}

	/**
	 * Sets one setting (a config or a synchronisation item) of the user to value (1 on, 0 off).
	 */
	public static void UpdateConfig(String configId, int value, final UpdateCallback cb) {
		// The value is sent in decimal, for example 1 as "1"; the callback only gets the reply's
		// message, not the updated setting.
		RequestArgs args = new RequestArgs();
		args.put("config_id", configId);
		args.put("config_value", String.valueOf(value));
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath("config_update"); }
			@Override public String method() { return "POST"; }
			@Override public boolean wantsLogin() { return true; }
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getMessage()); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	/**
	 * Lists the settings at the server path requestPath, of the type requestArgs (the value that the
	 * category's URL gives).
	 */
	public static void getCfgDetails(String requestArgs, final String requestPath, final ListCallback cb) {
		// The path name comes from the caller instead of being fixed, so any name that
		// getRelatedPath accepts can be listed; only the type field is sent.
		RequestArgs args = new RequestArgs();
		args.put("type", requestArgs);
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath(requestPath); }
			@Override public String method() { return "GET"; }
			@Override public boolean wantsLogin() { return true; }
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getList(Config.class)); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}
}
