/*
 * Two callbacks: the new CurrentUser after a login, and the User after a logout.
 */
package cn.telvebex.gamecommunity.callback;

import cn.telvebex.gamecommunity.resource.CurrentUser;
import cn.telvebex.gamecommunity.resource.User;

/**
 * Set by the game to hear of login and logout.
 */
public interface ILogin {
	void userLoggedIn(CurrentUser user);

	void userLoggedOut(User user);
}
