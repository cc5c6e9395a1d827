package cn.telvebex.gamecommunity.resource;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.telvebex.gamecommunity.adapter.BaseListAdapter;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.JsonUtil;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

/**
 * A community user. account, password and rememberPassword are the login data kept on this device;
 * id is the local DB row and profileBlob the avatar picture stored there.
 */
public class User {
	private long id;
	private String userId;
	private String name;
	private String account;
	private String password;
	private boolean rememberPassword;
	private String profilePictureUrl;
	private byte[] profileBlob;
	private Date dateline;
	private String tel;
	private String region;
	private String userTitle;
	private String level;
	private boolean myFriend;
	private String city;
	private String province;
	private String sex;
	private int currentExp;
	private int levelExp;
	/** Selection state in the user pickers. */
	public boolean isChecked;

	public User() {
	}

	public User(String userId, String profilePictureUrl) {
		this.userId = userId;
		this.profilePictureUrl = profilePictureUrl;
	}

	/** The user in the wire format, as {@link Util#userFromString(String)} reads it back. */
	public String generate() {
		return JsonUtil.toJson(this).toString();
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRememberPassword() {
		return rememberPassword;
	}

	public void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
	}

	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}

	public byte[] getProfileBlob() {
		return profileBlob;
	}

	public void setProfileBlob(byte[] profileBlob) {
		this.profileBlob = profileBlob;
	}

	public Date getDateline() {
		return dateline;
	}

	public void setDateline(Date dateline) {
		this.dateline = dateline;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getUserTitle() {
		return userTitle;
	}

	public void setUserTitle(String userTitle) {
		this.userTitle = userTitle;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public boolean isMyFriend() {
		return myFriend;
	}

	public void setMyFriend(boolean myFriend) {
		this.myFriend = myFriend;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public int getCurrentExp() {
		return currentExp;
	}

	public void setCurrentExp(int currentExp) {
		this.currentExp = currentExp;
	}

	public int getLevelExp() {
		return levelExp;
	}

	public void setLevelExp(int levelExp) {
		this.levelExp = levelExp;
	}

	/**
	 * Loads the user's avatar from the server off the UI thread; on the main thread it stores it in
	 * the DB (a new row when isNew, else on the user's row) and redraws the adapter, whose rows read
	 * it from there.
	 */
	public static void getUserProfiles(final Context ctx, final BaseListAdapter adapter, final User user, final boolean isNew) {
		fetchProfile(user, new Runnable() {
			@Override
			public void run() {
				storeProfile(ctx, user, isNew);
				adapter.refreshIcons(user);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shows the user's avatar: the stored picture, or the default one until the picture is loaded
	 * from the server and stored.
	 */
	public static void getUserIcon(final Context ctx, final User user, final ImageView iv) {
		byte[] blob = user.getProfileBlob();
		User dbUser = DBHelper.getHelper(ctx).getUserById(user.getUserId());
		if (blob == null && dbUser != null) {
			blob = dbUser.getProfileBlob();
		}
		if (blob != null) {
			iv.setImageBitmap(Util.getBitmapFromBytes(blob));
			return;
		}
		iv.setImageResource(Const.IMG_USER);
		final boolean isNew = dbUser == null;
		fetchProfile(user, new Runnable() {
			@Override
			public void run() {
				storeProfile(ctx, user, isNew);
				iv.setImageBitmap(Util.getBitmapFromBytes(user.getProfileBlob()));
			}
		});
	}

	/** Saves the user's loaded picture: the user as a new row, or the picture on its stored row. */
	private static void storeProfile(Context ctx, User user, boolean isNew) {
		DBHelper db = DBHelper.getHelper(ctx);
		User row = isNew ? null : db.getUserById(user.getUserId());
		if (row == null) {
			row = user;
		}
		row.setProfileBlob(user.getProfileBlob());
		db.saveUser(row);
	}

	/** Downloads gc_server_url + the picture path; on success sets the blob and runs done on the main thread. */
	private static void fetchProfile(final User user, final Runnable done) {
		if (TextUtils.isEmpty(user.getProfilePictureUrl())) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					GameCommunityMain main = GameCommunityMain.getInstance();
					String url = main.getContext().getString(ResourcesUtil.getString("gc_server_url")) + user.getProfilePictureUrl();
					HttpResponse rsp = main.getClient().execute(new HttpGet(url));
					final byte[] blob = EntityUtils.toByteArray(rsp.getEntity());
					if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK && blob != null && blob.length > 0) {
						GameCommunityMain.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								user.setProfileBlob(blob);
								done.run();
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** One user's profile; the server may answer with a message instead (then onSuccess(String)). */
	public static void getUserInfo(String userId, final LoadCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("user_id", userId);
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("user_info");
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
				Response rsp = (Response) rspObj;
				if (rsp.getJson().has("data")) {
					cb.onSuccess(rsp.getData(User.class));
				} else {
					cb.onSuccess(rsp.getMessage());
				}
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}

	/** Accepts the friend request of a user. */
	public static void acceptFriendApply(String userId, final AcceptFriendApplyCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("user_id", userId);
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("accept_friend_apply");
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

	/** Turns down the friend request of a user. */
	public static void ignoreFriendApply(String userId, final IgnoreFriendApplyCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("user_id", userId);
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("ignore_friend_apply");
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

	/** Makes an unlocked medal the current user's title. */
	public static void setTitle(String achievementId, final SetTitleCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("achievement_id", achievementId);
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("set_title");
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

	/** Players of a game (null: the current game), or only the user's friends among them, by nickname (null: all). */
	public static void getGameUsers(boolean isFriend, String gameId, String nickName, int page, int pageSize, UserListCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("is_friend", isFriend ? "1" : "0");
		if (gameId != null) args.put("game_id", gameId);
		if (nickName != null) args.put("nick_name", nickName);
		getUsers("game_users", args, page, pageSize, cb);
	}

	public static void getGameUsers(boolean isFriend, String gameId, int page, int pageSize, UserListCallback cb) {
		getGameUsers(isFriend, gameId, null, page, pageSize, cb);
	}

	/** A user's friends (null: the current user's). */
	public static void getFriends(String userId, int page, int pageSize, UserListCallback cb) {
		RequestArgs args = new RequestArgs();
		if (userId != null) args.put("user_id", userId);
		getUsers("friends", args, page, pageSize, cb);
	}

	/** The friend requests the current user has not answered yet (dateline: when asked). */
	public static void getFriendApplies(int page, int pageSize, UserListCallback cb) {
		getUsers("friend_applies", new RequestArgs(), page, pageSize, cb);
	}

	/** Users matching the condition's tel, name, province, city and sex (empty: any). */
	public static void findUser(User condition, int page, int pageSize, UserListCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("tel", condition.getTel());
		args.put("name", condition.getName());
		args.put("province", condition.getProvince());
		args.put("city", condition.getCity());
		args.put("sex", condition.getSex());
		getUsers("find_user", args, page, pageSize, cb);
	}

	/** The masters of a category; url is the category's server path "path?name=value&...". Not paged. */
	public static void getMasters(String url, UserListCallback cb) {
		RequestArgs args = new RequestArgs();
		int q = url.indexOf('?');
		if (q >= 0) {
			for (String pair : url.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) args.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			url = url.substring(0, q);
		}
		requestUsers(url, args, cb);
	}

	private static void getUsers(String path, RequestArgs args, int page, int pageSize, UserListCallback cb) {
		args.put("page", String.valueOf(page));
		args.put("page_size", String.valueOf(pageSize));
		requestUsers(path, args, cb);
	}

	private static void requestUsers(final String path, RequestArgs args, final UserListCallback cb) {
		new NetRequest(args) {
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
				Response rsp = (Response) rspObj;
				cb.onSuccess(rsp.getList(User.class), rsp.getPageCount(), rsp.getCurrentPage());
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}

	public interface UserListCallback {
		void onSuccess(List<User> users, int pageCount, int currentPage);

		void onFailure(String error);
	}

	public interface LoadCallback {
		void onSuccess(String message);

		void onSuccess(User user);

		void onFailure(String message);
	}

	public interface AcceptFriendApplyCallback {
		void onSuccess(String msg);

		void onFailure(String msg);
	}

	public interface IgnoreFriendApplyCallback {
		void onSuccess(String msg);

		void onFailure(String msg);
	}

	public interface SetTitleCallback {
		void onSuccess(String msg);

		void onFailure(String msg);
	}
}
