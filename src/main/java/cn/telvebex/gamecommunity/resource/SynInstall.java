/*
 * Settings lists for the sync-and-install screens. getSynInstallList sends the category argument
 * to the given relative path and builds each SynInstall from the "list" array of the answer by
 * hand. A second step attaches each item's "promptDialog" object to the transient promptDialog
 * field.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;
import cn.telvebex.gamecommunity.utility.JsonUtil;

/**
 * A "sync and install" setting: a {@link Config} that may first ask the user something (its prompt
 * dialog; null when it is sent at once).
 */
public class SynInstall extends Config {
	private transient PromptDialog promptDialog;

	public PromptDialog getPromptDialog() {
		return promptDialog;
	}

	/**
	 * The settings of one install category. path and args come from the category's
	 * "path?category=args" address.
	 */
	public static void getSynInstallList(String args, final String path, final SynInstallCallback cb) {
		// category carries the part after "="; for an address "syn_list?category=3", path is
		// "syn_list" and args is "3".
		RequestArgs rargs = new RequestArgs();
		rargs.put("category", args);
		new NetRequest(rargs) {
			@Override
			public String path() {
				return getRelatedPath(path);
			}

			@Override
			public String method() {
				return "GET";
			}

			@Override
			public boolean wantsLogin() {
				return true;
			}

			@Override
			public void onSuccess(Object rspObj) {
				JSONArray a = ((Response) rspObj).getJson().optJSONArray("list");
				List<SynInstall> list = new ArrayList<SynInstall>();
				// A missing "list" array yields an empty list rather than a failure, because the
				// loop checks a for null before each pass.
				for (int i = 0; a != null && i < a.length(); i++) {
					JSONObject o = a.optJSONObject(i);
					SynInstall syn = JsonUtil.fromJson(o, SynInstall.class);
					syn.promptDialog = JsonUtil.fromJson(o.optJSONObject("promptDialog"), PromptDialog.class);
					list.add(syn);
				}
				cb.onSuccess(list);
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}

	public interface SynInstallCallback {
		void onSuccess(List<SynInstall> synInstallList);

		void onFailure(String exceptionMsg);
	}
}
