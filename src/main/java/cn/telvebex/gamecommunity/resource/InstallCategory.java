/*
 * Menu entries of the account screen come from one GET to the "install_categories" path. The
 * Response's list is mapped to InstallCategory objects and handed to the caller's callback, and a
 * failure passes the error text through unchanged.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.List;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.response.Response;

/**
 * An entry of the account menu: a screen name or a "path?name=value" settings list.
 */
public class InstallCategory {
	private String categoryKey;
	private String title;
	private String requestPath;

	public String getCategoryKey() {
		return categoryKey;
	}

	public String getTitle() {
		return title;
	}

	public String getRequestPath() {
		return requestPath;
	}

	public interface InstallCategoryCallback {
		void onSuccess(List<InstallCategory> categories);

		void onFailure(String errorMsg);
	}

	/**
	 * wantsLogin is not overridden here, so this request runs with NetRequest's default login
	 * behaviour.
	 */
	public static void getInstallCategory(final InstallCategoryCallback cb) {
		new NetRequest() {
			@Override public String path() { return getRelatedPath("install_categories"); }
			@Override public String method() { return "GET"; }
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getList(InstallCategory.class)); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}
}
