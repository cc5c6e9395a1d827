/*
 * A single prompt entry as read from the server, plus the request that answers a prompt.
 * updateSynInstall posts account, password, source and config id to the relative path named by the
 * prompt's action. It returns the server's message text through a SimpleCallback, and the request
 * asks for login.
 */
package cn.telvebex.gamecommunity.resource;

import cn.telvebex.gamecommunity.callback.SimpleCallback;
import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;

/**
 * One entry of a {@link PromptDialog}. orderNum tells its place: 1 account label (value: account to
 * prefill), 2 password label, 3 source, 4 config id, 5 submit-button text, 6 return-button text.
 */
public class Param {
	private int orderNum;
	private String cname;
	private String value;

	public int getOrderNum() {
		return orderNum;
	}

	public String getCname() {
		return cname;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Sends the account typed into a prompt to the prompt's action path.
	 */
	public static void updateSynInstall(final String action, String account, String password, String source, String configId, final SimpleCallback cb) {
		// All four arguments are always put, whatever their values; source and config id
		// correspond to the entries numbered 3 and 4.
		RequestArgs args = new RequestArgs();
		args.put("account", account);
		args.put("password", password);
		args.put("source", source);
		args.put("config_id", configId);
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath(action);
			}

			@Override
			public String method() {
				return "POST";
			}

			@Override
			public boolean wantsLogin() {
				return true;
			}

			@Override
			public void onSuccess(Object rspObj) {
				cb.onSuccess(((Response) rspObj).getMessage());
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}
}
