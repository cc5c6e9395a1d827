/*
 * Represents the logged-in user as a User subclass and wraps the calls that change its password or
 * name and send friend requests. shallowCopyAncestorType lets the object take on the User fields
 * of another instance, and update is the shared POST path for the two profile changes.
 */
package cn.telvebex.gamecommunity.resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;

/**
 * The logged-in user.
 */
public class CurrentUser extends User {

	/**
	 * Copies every field that User declares from user into this object.
	 */
	public void shallowCopyAncestorType(User user) {
		// Uses reflection so that the private fields of User can be read and written;
		// setAccessible is needed for that.
		try {
			// Only fields declared directly on User are copied, not any that User inherits, and
			// references are shared, not cloned.
			for (Field f : User.class.getDeclaredFields()) {
				// Static fields are skipped because they belong to the class, not to either
				// object.
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				f.set(this, f.get(user));
			}
		} catch (IllegalAccessException e) {
			// Rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	public interface UpdateInfoCallback {
		void onSuccess(String info);

		void onFailure(String failure);
	}

	public interface BefriendCallback {
		void onFailure(String message);

		void onSuccess();
	}

	public static void modifyPwd(String oldPwd, String newPwd, UpdateInfoCallback cb) {
		RequestArgs args = new RequestArgs();
		// Both passwords go as plain form fields; the server checks the old one.
		args.put("old_pwd", oldPwd);
		args.put("new_pwd", newPwd);
		update("user_modify_pwd", args, cb);
	}

	public static void modifyName(String newNick, UpdateInfoCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("name", newNick);
		update("user_modify_name", args, cb);
	}

	/**
	 * Shared by both profile changes: POST with login, and the reply's message goes to onSuccess.
	 */
	private static void update(final String name, RequestArgs args, final UpdateInfoCallback cb) {
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath(name); }
			@Override public String method() { return "POST"; }
			@Override public boolean wantsLogin() { return true; }
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getMessage()); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	/**
	 * Asks userId to become the current user's friend.
	 */
	public static void beFriend(String userId, final BefriendCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("user_id", userId);
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath("friend_add"); }
			@Override public String method() { return "POST"; }
			@Override public boolean wantsLogin() { return true; }
			// Success ignores the reply's body and message.
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}
}
