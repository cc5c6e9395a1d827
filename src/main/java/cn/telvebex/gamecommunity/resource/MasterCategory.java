/*
 * Kinds of master ranking come from a GET to "master_categories", mapped from the Response's list
 * into MasterCategory objects. Errors go to the callback unchanged, and wantsLogin is not
 * overridden.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.List;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.response.Response;

/**
 * A kind of game master ranking; its request path lists the masters.
 */
public class MasterCategory {
	private String categoryKey;
	private String title;
	/**
	 * The address handed on to fetch the masters of this ranking; categoryKey and title identify
	 * and label it.
	 */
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

	public interface MasterCategoryCallback {
		void onSuccess(List<MasterCategory> masterCategories);

		void onFailure(String message);
	}

	public static void getMasterCategor(final MasterCategoryCallback cb) {
		new NetRequest() {
			@Override public String path() { return getRelatedPath("master_categories"); }
			@Override public String method() { return "GET"; }
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getList(MasterCategory.class)); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}
}
