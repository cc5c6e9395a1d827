/*
 * Two-way result callback: a result object on success, or an error text.
 */
package cn.telvebex.gamecommunity.callback;

public interface IHttpRsp {
	void onSuccess(Object result);

	void onFailure(String errorInfo);
}
