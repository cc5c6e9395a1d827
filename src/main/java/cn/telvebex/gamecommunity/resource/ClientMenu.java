/*
 * Fetches the list of share channels and parses each entry by hand, so that the nested
 * promptDialog object can be attached to its menu as a separate PromptDialog. The channel's
 * requestPath and its dialog's fields feed Game.shareGame.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.response.Response;
import cn.telvebex.gamecommunity.utility.JsonUtil;

/**
 * A share channel. Channels other than share_internal and share_addressbook log in to a third party
 * with the fields of their prompt dialog.
 */
public class ClientMenu {
	private String menuKey;
	private String name;
	private String requestPath;
	/**
	 * Marked transient and filled in by hand in getClientMenuCategory from the entry's
	 * promptDialog object.
	 */
	private transient PromptDialog promptDialog;

	public String getMenuKey() {
		return menuKey;
	}

	public String getName() {
		return name;
	}

	public String getRequestPath() {
		return requestPath;
	}

	public PromptDialog getPromptDialog() {
		return promptDialog;
	}

	public interface MenuCategoryCallback {
		void onSuccess(List<ClientMenu> menus);

		void onFailure(String error);
	}

	public static void getClientMenuCategory(final MenuCategoryCallback cb) {
		// Sends no fields and does not override wantsLogin.
		new NetRequest() {
			@Override public String path() { return getRelatedPath("client_menus"); }
			@Override public String method() { return "GET"; }
			@Override public void onSuccess(Object rspObj) {
				JSONArray a = ((Response) rspObj).getJson().optJSONArray("list");
				List<ClientMenu> menus = new ArrayList<ClientMenu>();
				// A reply without a "list" array gives an empty list to onSuccess, not a failure.
				for (int i = 0; a != null && i < a.length(); i++) {
					JSONObject o = a.optJSONObject(i);
					ClientMenu menu = JsonUtil.fromJson(o, ClientMenu.class);
					menu.promptDialog = JsonUtil.fromJson(o.optJSONObject("promptDialog"), PromptDialog.class);
					menus.add(menu);
				}
				cb.onSuccess(menus);
			}
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}
}
