/*
 * Result callback that carries a message both on success and on failure.
 */
package cn.telvebex.gamecommunity.callback;

public interface SimpleCallback {
	void onSuccess(String message);

	void onFailure(String message);
}
