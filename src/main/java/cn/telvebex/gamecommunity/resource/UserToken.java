package cn.telvebex.gamecommunity.resource;

import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;

/**
 * The login token the server bound to a SIM after its token SMS. imsi is the encrypted IMSI (hex)
 * the SMS carried.
 */
public class UserToken {
	private String token;
	private String imsi;

	public String getToken() {
		return token;
	}

	public String getIMSI() {
		return imsi;
	}

	/**
	 * Asks for the token bound to the SIM by the SMS "#cmnetToken#simId#randomId#". Fails while the
	 * server has none yet. Sent without login (it comes before it).
	 */
	public static void getLoginToken(String simId, String randomId, final TokenCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("imsi", simId);
		args.put("random_id", randomId);
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("login_token");
			}

			@Override
			public String method() {
				return "GET";
			}

			@Override
			public void onSuccess(Object rspObj) {
				cb.onSuccess(((Response) rspObj).getData(UserToken.class));
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}

			@Override
			public void onResponseError(final String message) {
				// Called on the polling timer's thread when offline; the result goes to the main thread.
				GameCommunityMain.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						cb.onFailure(message);
					}
				});
			}
		}.launch();
	}

	public interface TokenCallback {
		void onSuccess(UserToken userToken);

		void onFailure(String errorInfo);
	}
}
