/*
 * Runs a game's link to the community service: SDK start-up, login, achievement unlocks,
 * leaderboard and challenge scores, and scores sent by SMS. initializeSDK builds one instance,
 * which later calls reach through getInstance. Its constructor does its setup on the UI thread: it
 * creates the login controller, the main-thread Handler and the HTTP client, then starts a
 * background network check whose result comes back to that Handler and may start the login flow.
 * Server requests go through makeRequest and execRequest; when a request needs login and no user
 * is logged in, it is put in a queue and a login is started. Each submission first passes
 * isAvailableValueState, a static map of the last arguments used for each kind of call, which
 * refuses an exact repeat. Successful submissions empty the local movement table, and score
 * submissions also empty the score table.
 */
package cn.telvebex.gamecommunity.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.callback.IChallenge;
import cn.telvebex.gamecommunity.callback.ILogin;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.exception.ServerException;
import cn.telvebex.gamecommunity.request.BaseRequest;
import cn.telvebex.gamecommunity.request.Client;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.Challenge;
import cn.telvebex.gamecommunity.resource.CurrentUser;
import cn.telvebex.gamecommunity.resource.Score;
import cn.telvebex.gamecommunity.resource.UserAchievement;
import cn.telvebex.gamecommunity.resource.ValueState;
import cn.telvebex.gamecommunity.sms.SmsSendCallback;
import cn.telvebex.gamecommunity.sms.SmsUtils;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;
import cn.telvebex.gamecommunity.view.ScoreRankView;
import cn.telvebex.gamecommunity.view.ShareCategoryView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.AbstractHttpClient;

/**
 * The constructor is private, so an instance is created only by initializeSDK; both the
 * constructor and initializeSDK store it in the static mInstance.
 */
public class GameCommunityMain {
	private static GameCommunityMain mInstance;
	/**
	 * Created on the UI thread by the constructor's runnable and null until that runnable has run;
	 * getMainHandler, runOnUiThread, displayErrorDialog and exit's callback removal all rely on
	 * it.
	 */
	private static Handler sMainHandler;
	private GameCommunitySettings mSettings;// 初始化时的设置
	private Context mContext;// 游戏main Activity
	/**
	 * Written by checkNetwork: WIFI, CMWAP when the mobile extra info is "cmwap", otherwise CMNET;
	 * it keeps its old value when no network is found.
	 */
	private static Const.Network mCurrentNetwork;
	public static Map<String, ValueState> mValuesState = new HashMap<String, ValueState>();// 初始化之后，每次请求，都会将每次请求的参数进行保存，方便后续判断是否变化，如果变化则可以再尝试发起请求
	private GameCommunityLogin mLoginControllor;// 登录
	/**
	 * Reset to false at the start of each uncached checkNetwork and set to true only in the
	 * "cmwap" mobile case; it is static so isUseProxy can read it without an instance.
	 */
	private static boolean mUseProxy = false;
	private Client mClient;
	/**
	 * Caches a positive network check: once true, checkNetwork returns true without asking
	 * ConnectivityManager again until something sets it back to false, as initializeSDK does.
	 */
	private boolean mHasCheckedNetwork = false;
	/**
	 * checkNetwork never writes this field; only setUseWiFi changes it.
	 */
	private boolean mUseWiFi = false;// 是否使用WiFi
	/**
	 * Set by initializeSDK right after construction and used as the context for achievement
	 * messages.
	 */
	private Activity mActivity;
	private boolean mNeedSavePendingData = true;// 是否需要保存待提交数据对象
	private String mAppVersion;// 游戏版本号
	public static final int WHAT_NETWORK_OK = 0;
	public static final int WHAT_NETWORK_ERROR = -1;
	private boolean mIsGetingModules = false;// 是否正在获取游戏社区菜单
	/**
	 * Cleared by exit together with the share menus.
	 */
	public static HashMap<String, Category> sCategory = new HashMap<String, Category>();

	/**
	 * Read by the commitChallengeScore overloads that take only a score; cleared once a challenge
	 * score is accepted, and set again only when the user confirms a new challenge returned by the
	 * server.
	 */
	private String mCurrentChallengeId;// 当前挑战id
	private String mCurrentChallengeCrossId;// 当前挑战交叉id
	private IChallenge mChallengeDelegate;

	/**
	 * The fields are assigned at once, but the rest goes through Activity.runOnUiThread, which
	 * runs at once on the UI thread and posts otherwise; until it runs, getLoginControllor,
	 * getMainHandler and getClient return null.
	 */
	private GameCommunityMain(GameCommunitySettings settings, final Activity mainActivity) {
		mInstance = this;
		this.mContext = mainActivity;
		this.mSettings = settings;

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Created first because the Client below takes the controller's prefs and the
				// Handler calls the controller when the network check reports back.
				setLoginControllor(new GameCommunityLogin(mainActivity));
				// A Handler built without a Looper argument binds to the current thread's looper,
				// here the UI thread, so its messages and posted runnables run there.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// On an error the user sees a network message; on success, a user who is
						// not logged in gets the login flow, with the redirect to the community
						// screen turned off.
						if (msg.what == WHAT_NETWORK_ERROR) {
							Util.showMessage(mainActivity, ResourcesUtil.getString("gc_error_network"));
						} else if (!getLoginControllor().isUserLoggedIn()) {
							getLoginControllor().setRedirectToMain(false);
							getLoginControllor().lanuchLoginFlow();
						}
					}
				};
				setMainHandler(handler);
				// The settings are verified before their key and secret go to the Client.
				mSettings.verify();
				mClient = new Client(mSettings.getKey(), mSettings.getSecret(), getLoginControllor().getPrefs(), handler);
				// Started last so the Handler the thread reports to is already installed.
				startThread2CheckNetwork();
			}
		});
	}

	/**
	 * 启动后台线程检测网络
	 */
	private void startThread2CheckNetwork() {
		// checkNetwork runs off the UI thread, and only its result goes back: message what 0 when
		// a network was found, -1 when none was.
		Thread mThread = new Thread() {
			@Override
			public void run() {
				if (GameCommunityMain.getInstance().checkNetwork()) {
					getMainHandler().sendEmptyMessage(WHAT_NETWORK_OK);
				} else {
					getMainHandler().sendEmptyMessage(WHAT_NETWORK_ERROR);
				}
			}
		};
		mThread.start();
	}

	/**
	 * 1.判断是否有网络 2.判断网络setCurrentNetwork类型 3.判断是否使用代理 4.判断第一次加载游戏中心的设备是否有网络
	 */
	public synchronized boolean checkNetwork() {
		// Returns true when a network is found now or was found by an earlier check, and false
		// when mContext is null or neither Wi-Fi nor mobile data is active. It is synchronized so
		// the proxy flag and network type are not updated by two callers at once.
		boolean flag = false;
		if (mContext != null) {
			if (hasCheckedNetwork()) {
				flag = true;
			} else {
				// Default type for an active mobile connection; only the "cmwap" case replaces it.
				Const.Network networkTemp = Const.Network.CMNET;
				mUseProxy = false;
				ConnectivityManager cm = (ConnectivityManager) getInstance().mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// 先检查WiFi是否已连接
				NetworkInfo.State state = networkInfo.getState();
				// Wi-Fi comes first: when it is active, the mobile network is not examined and the
				// proxy flag stays false.
				if (Util.activeNetwork(state)) {
					Util.log("Network", "Network.APType=Wi-Fi");
					setCurrentNetwork(Const.Network.WIFI);// 设置当前连接网络类型
					setHasCheckedNetwork(true);// 设备有网络
					flag = true;
				} else {
					networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					// null on a device without a mobile radio
					state = networkInfo == null ? NetworkInfo.State.DISCONNECTED : networkInfo.getState();
					// The extra info (the APN name for a mobile network) is logged and compared
					// below; it is null when there is no mobile network info.
					String info = networkInfo == null ? null : networkInfo.getExtraInfo();
					Util.log("Network", "Network.APType=" + info);
					if (Util.activeNetwork(state)) {
						// Example: an active mobile link with extra info "cmwap" gives CMWAP and
						// mUseProxy true; any other extra info, including null, gives CMNET with
						// no proxy.
						if ("cmwap".equals(info)) {// 是否使用代理
							mUseProxy = true;
							networkTemp = Const.Network.CMWAP;
						}
						setCurrentNetwork(networkTemp);// 设置当前连接网络类型
						setHasCheckedNetwork(true);// 设备有网络
						flag = true;
					} else {
						// With no network the cache flag is cleared and mCurrentNetwork keeps its
						// previous value.
						setHasCheckedNetwork(false);// 设备无网络
					}
				}
			}
		}
		return flag;
	}

	/**
	 * 获取游戏社区唯一实例
	 */
	public static GameCommunityMain getInstance() {
		// Null before initializeSDK has built an instance; viewRecommendGames, enterGameCommunity
		// and makeRequest check for this, other callers do not.
		return mInstance;
	}

	/**
	 * Needs the login controller, so it works only after the constructor's UI-thread runnable has
	 * run.
	 */
	public void setLoginDelegate(ILogin mLoginDelegate) {
		getLoginControllor().setLoginDelegate(mLoginDelegate);
	}

	/**
	 * 解锁成就，并提示结果
	 */
	public void openAchievement(final String achievementId) {
		// A null or empty id only produces a message and never reaches the server.
		if (TextUtils.isEmpty(achievementId)) {
			Util.showMessage(mActivity, ResourcesUtil.getString("gc_achievement_unlock_no_id"));
		} else {
			// Both checks run only for a logged-in user; when no one is logged in, the unlock
			// request goes out without the repeat check or the local lookup.
			if (getLoginControllor().isUserLoggedIn()) {
				// A call that repeats the last id passed under this key is refused silently. The
				// state is stored here, before the request, so it stays stored even when the
				// unlock then fails.
				if (!GameCommunityMain.isAvailableValueState("key_of_values_state_achievement", new ValueState(getAppID(), getCurrentUser().getUserId(), achievementId, achievementId))) {
					return;
				}
				// 本地中已有，取消本次需要
				if (DBHelper.getHelper(mContext).getUserAchievement(getCurrentUser().getUserId(), achievementId) != null) {
					Util.log("CommunityActivity", "The achievement [" + achievementId + "] has been opened...");
					return;
				}
			}
			// The result comes back through the callback; on success the unlock is recorded
			// locally with the current time and the movement table is emptied.
			Achievement.unlock(achievementId, new Achievement.UnlockCallback() {
				@Override
				public void onSuccess(String msg) {
					Util.showMessage(mActivity, msg);
					// 保存结果与当前游戏到本地
					UserAchievement mUserAchievement = new UserAchievement(getCurrentUser().getUserId(), achievementId, Const.DATE_TIME.format(new Date()));
					// The lookup above finds this local row, so later calls for the same user and
					// id stop before sending any request.
					DBHelper.getHelper(mContext).saveUserAchievement(mUserAchievement);
					// 清空表
					DBHelper.getHelper(mContext).deleteMovements();
				}

				@Override
				public void onFailure(String msg) {
					Util.showMessage(mActivity, msg);
				}
			});
		}
	}

	/**
	 * 解锁成就
	 */
	public void openAchievement(final String achievementId, final Achievement.UnlockCallback callback) {
		// Same flow as the overload above, but results go only to the caller's callback, which may
		// be null; a message is shown only for an empty id.
		if (TextUtils.isEmpty(achievementId)) {
			Util.showMessage(mActivity, ResourcesUtil.getString("gc_achievement_unlock_no_id"));
		} else {
			if (getLoginControllor().isUserLoggedIn()) {
				if (!GameCommunityMain.isAvailableValueState("key_of_values_state_achievement", new ValueState(getAppID(), getCurrentUser().getUserId(), achievementId, achievementId))) {
					return;
				}
				// 本地中已有，取消本次需要
				if (DBHelper.getHelper(mContext).getUserAchievement(getCurrentUser().getUserId(), achievementId) != null) {
					Util.log("CommunityActivity", "The achievement [" + achievementId + "] has been opened...");
					return;
				}
			}
			Achievement.unlock(achievementId, new Achievement.UnlockCallback() {
				@Override
				public void onSuccess(String msg) {
					// 保存结果与当前游戏到本地
					UserAchievement mUserAchievement = new UserAchievement(getCurrentUser().getUserId(), achievementId, Const.DATE_TIME.format(new Date()));
					DBHelper.getHelper(mContext).saveUserAchievement(mUserAchievement);
					// 清空表
					DBHelper.getHelper(mContext).deleteMovements();
					if (callback != null) {
						callback.onSuccess(msg);
					}
				}

				@Override
				public void onFailure(String msg) {
					if (callback != null) {
						callback.onFailure(msg);
					}
				}
			});
		}
	}

	/**
	 * 提交新挑战分数
	 */
	public void commitChallengeScore(final Context context, long score, final Challenge.SubmitScoreCallback callback) {
		// Submits for the current challenge; when there is none, the id is empty and the private
		// overload returns without calling the callback.
		commitChallengeScore(context, getInstance().getCurrentChallengeId(), getInstance().getCurrentChallengeCrossId(), score, callback);
	}

	/**
	 * 提交挑战分数
	 */
	public void commitChallengeScore(final Context context, long score) {
		// The private overload below shows the result as a message.
		commitChallengeScore(context, getInstance().getCurrentChallengeId(), getInstance().getCurrentChallengeCrossId(), score);
	}

	private void commitChallengeScore(final Context context, String challengeId, String challengeCrossId, long score) {
		commitChallengeScore(context, challengeId, challengeCrossId, score, new Challenge.SubmitScoreCallback() {
			@Override
			public void onSuccess(String msg) {
				Util.showMessage(context, msg);
			}

			@Override
			public void onFailure(String msg) {
				Util.showMessage(context, msg);
			}
		});
	}

	/**
	 * Returns without calling the callback when challengeId is empty, or, for a logged-in user,
	 * when the challenge and score match the last ones passed. Example: submitting 500 twice for
	 * one challenge sends only the first.
	 */
	private void commitChallengeScore(final Context context, String challengeId, String challengeCrossId, long score, final Challenge.SubmitScoreCallback callback) {
		if (TextUtils.isEmpty(challengeId)) {
			return;
		}
		if (getLoginControllor().isUserLoggedIn()) {
			if (!GameCommunityMain.isAvailableValueState("key_of_values_state_challenge", new ValueState(getAppID(), getLoginControllor().getCurrentUser().getUserId(), challengeId, String.valueOf(score)))) {
				return;
			}
		}
		// Any success clears the current challenge before checking whether the server offered a
		// new one.
		Challenge.submitScore(challengeId, challengeCrossId, score, new Challenge.SubmitScoreChallengeCallback() {
			@Override
			public void onSuccess(String msg, final Challenge challenge) {
				// 当前没有挑战
				GameCommunityMain.getInstance().setCurrentChallengeId(null);
				GameCommunityMain.getInstance().setCurrentChallengeCrossId(null);
				// 清空表
				DBHelper.getHelper(mContext).deleteMovements();
				// 没有返回新挑战，直接回调
				if (challenge == null) {
					if (callback != null) {
						callback.onSuccess(msg);
					}
				}
				// 返回了新挑战，弹框确认
				else {
					// When a new challenge comes back, the caller's callback is not called; only
					// the dialog's confirm click makes the new challenge current, so the next
					// score-only commitChallengeScore targets it.
					Util.showConfirmDialog(context, msg, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 设置可以进行本局挑战
							GameCommunityMain.getInstance().setCurrentChallengeId(challenge.getChallengeId());
							GameCommunityMain.getInstance().setCurrentChallengeCrossId(challenge.getChallengeCrossId());
						}
					}, null, null);
				}
			}

			@Override
			public void onFailure(String msg) {
				// With no callback, the failure is still shown to the user.
				if (callback != null) {
					callback.onFailure(msg);
				} else {
					Util.showMessage(context, msg);
				}
			}
		});
	}
	
	/**
	 * Uses leaderboard id "0", the board every overload without an id submits to; it goes through
	 * the callback overload, so the repeat check applies.
	 */
	public void commitScore(long score) {
		commitScore("0", score, new Score.SubmitToCallback() {
			@Override
			public void onSuccess(String msg) {
				// 清空表
				DBHelper.getHelper(mContext).deleteMovements();
				DBHelper.getHelper(mContext).deleteScores();
				Util.showMessage(mContext, ResourcesUtil.getString("gc_commit_score_ok"));
			}

			@Override
			public void onFailure(String msg) {
				Util.showMessage(mContext, mContext.getString(ResourcesUtil.getString("gc_commit_score_failed")) + "\r\n" + msg);
			}
		});
	}

	public void commitScore(long score, Score.SubmitToCallback callback) {
		commitScore("0", score, callback);
	}

	/**
	 * Resolves to the (String, long, SubmitScoreCallback) overload with id "0"; on success the
	 * returned leaderboard and the user's own score are shown in a ScoreRankView dialog on the
	 * given context.
	 */
	public void commitScoreWithRank(final Context context, long score) {
		commitScoreWithRank("0", score, new Score.SubmitScoreCallback() {
			@Override
			public void onSuccess(String msg, List<Score> leaderboards, Score currentUserScore) {
				// 清空表
				DBHelper.getHelper(mContext).deleteMovements();
				DBHelper.getHelper(mContext).deleteScores();
				ScoreRankView view = ScoreRankView.getInstance(context);
				view.initView(context, leaderboards, currentUserScore);
				view.showAsDialog();
			}

			@Override
			public void onFailure(String msg) {
				Util.showMessage(mContext, mContext.getString(ResourcesUtil.getString("gc_commit_score_failed")) + "\r\n" + msg);
			}
		});
	}

	public void commitScoreWithRank(long score, Score.SubmitScoreCallback callback) {
		commitScoreWithRank("0", score, callback);
	}

	/**
	 * 提交分数到单个排行榜
	 */
	public void commitScore(String leaderboardId, long score) {
		// 验证分数的合法性
		if (getLoginControllor().isUserLoggedIn()) {
			// Every score overload shares the key key_of_values_state_score, so a repeat is
			// refused even when the earlier call went through another overload. Example: 1200 to
			// board "0" twice sends only once, while 1200 to board "3" afterwards is sent.
			if (!GameCommunityMain.isAvailableValueState("key_of_values_state_score", new ValueState(getAppID(), getLoginControllor().getCurrentUser().getUserId(), leaderboardId, String.valueOf(score)))) {
				return;
			}
		}
		
		// The callback type selects the Score.submit overload: SubmitToCallback receives only a
		// message, while the rank variants' SubmitScoreCallback also receives the leaderboard and
		// the user's score.
		Score.submit(leaderboardId, score, new Score.SubmitToCallback() {
			@Override
			public void onSuccess(String msg) {
				// 清空表
				DBHelper.getHelper(mContext).deleteMovements();
				DBHelper.getHelper(mContext).deleteScores();
				Util.showMessage(mContext, ResourcesUtil.getString("gc_commit_score_ok"));
			}

			@Override
			public void onFailure(String msg) {
				Util.showMessage(mContext, mContext.getString(ResourcesUtil.getString("gc_commit_score_failed")) + "\r\n" + msg);
			}
		});
	}

	/**
	 * Both local tables are emptied before the caller's callback, which may be null, runs;
	 * failures are not shown to the user here.
	 */
	public void commitScore(String leaderboardId, long score, final Score.SubmitToCallback callback) {
		if (getLoginControllor().isUserLoggedIn()) {
			if (!GameCommunityMain.isAvailableValueState("key_of_values_state_score", new ValueState(getAppID(), getLoginControllor().getCurrentUser().getUserId(), leaderboardId, String.valueOf(score)))) {
				return;
			}
		}
		
		Score.submit(leaderboardId, score, new Score.SubmitToCallback() {
			@Override
			public void onSuccess(String msg) {
				// 清空表
				DBHelper.getHelper(mContext).deleteMovements();
				DBHelper.getHelper(mContext).deleteScores();
				if (callback != null) {
					callback.onSuccess(msg);
				}
			}

			@Override
			public void onFailure(String msg) {
				if (callback != null) {
					callback.onFailure(msg);
				}
			}
		});
	}

	/**
	 * Same checks as commitScore; the rank dialog is built on the given context rather than on
	 * mContext.
	 */
	public void commitScoreWithRank(final Context context, String leaderboardId, long score) {
		if (getLoginControllor().isUserLoggedIn()) {
			if (!GameCommunityMain.isAvailableValueState("key_of_values_state_score", new ValueState(getAppID(), getLoginControllor().getCurrentUser().getUserId(), leaderboardId, String.valueOf(score)))) {
				return;
			}
		}
		
		Score.submit(leaderboardId, score, new Score.SubmitScoreCallback() {
			@Override
			public void onSuccess(String msg, List<Score> leaderboards, Score currentUserScore) {
				// 清空表
				DBHelper.getHelper(mContext).deleteMovements();
				DBHelper.getHelper(mContext).deleteScores();
				ScoreRankView view = ScoreRankView.getInstance(context);
				view.initView(context, leaderboards, currentUserScore);
				view.showAsDialog();
			}

			@Override
			public void onFailure(String msg) {
				Util.showMessage(mContext, mContext.getString(ResourcesUtil.getString("gc_commit_score_failed")) + "\r\n" + msg);
			}
		});
	}

	/**
	 * Passes the leaderboard and the user's score to the callback instead of showing them.
	 */
	public void commitScoreWithRank(String leaderboardId, long score, final Score.SubmitScoreCallback callback) {
		if (getLoginControllor().isUserLoggedIn()) {
			if (!GameCommunityMain.isAvailableValueState("key_of_values_state_score", new ValueState(getAppID(), getLoginControllor().getCurrentUser().getUserId(), leaderboardId, String.valueOf(score)))) {
				return;
			}
		}
		
		Score.submit(leaderboardId, score, new Score.SubmitScoreCallback() {
			@Override
			public void onSuccess(String msg, List<Score> leaderboards, Score currentUserScore) {
				// 清空表
				DBHelper.getHelper(mContext).deleteMovements();
				DBHelper.getHelper(mContext).deleteScores();
				if (callback != null) {
					callback.onSuccess(msg, leaderboards, currentUserScore);
				}
			}

			@Override
			public void onFailure(String msg) {
				if (callback != null) {
					callback.onFailure(msg);
				}
			}
		});
	}

	/**
	 * 查看推荐游戏
	 */
	public static void viewRecommendGames(Context context) {
		// The checks run in order and the first failing one shows its message; when several
		// networks are active, no message is shown and no screen opens.
		if (getInstance() == null) {
			Util.showMessage(context, ResourcesUtil.getString("gc_sdk_no_instance"));
		} else {
			if (Util.isAirplaneModeOn(context)) {
				Util.showMessage(context, ResourcesUtil.getString("gc_network_is_airplane_mode"));
			} else if (!Util.isNetworkConnected(context)) {
				Util.showMessage(context, ResourcesUtil.getString("gc_error_network"));
			} else if (!Util.isMultiNetworks(context)) {
				Intent intent = new Intent(context, CommunityChildActivity.class);
				intent.putExtra("viewKey", "GAME_NESTING");
				context.startActivity(intent);
			}
		}
	}

	/**
	 * 进入游戏中心
	 */
	public static void enterGameCommunity(final Activity main) {
		// Without an instance, only a message appears.
		if (getInstance() == null) {
			Util.showMessage(main, ResourcesUtil.getString("gc_sdk_no_instance"));
		} else {
			// 请求时如果未登录，则登录成功后重定向到游戏中心，进入游戏中心不做任何处理
			getInstance().getLoginControllor().setRedirectToMain(true);
			// The redirect flag is set before the login check; the startup network check sets it
			// to false instead.
			if (getInstance().getLoginControllor().isUserLoggedIn()) {
				main.startActivity(new Intent(main, CommunityActivity.class));
			} else {
				// The login flow is started on the UI thread, as the constructor also does.
				main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getInstance().getLoginControllor().lanuchLoginFlow();
					}
				});
			}
		}
	}

	/**
	 * 初始化游戏
	 */
	public static void initializeSDK(final Activity mainActivity, String appName, String packageName, String appId, String appKey, String appSecret) {
		// A second call with the same key, secret, package and app id is ignored. That state stays
		// stored under its own key until exit clears mValuesState.
		if (isAvailableValueState("key_of_values_state_init", new ValueState(appKey, appSecret, packageName, appId))) {
			// ResourcesUtil is set up before the constructor, whose Handler and later calls look
			// up strings through it.
			ResourcesUtil.init(mainActivity);
			mInstance = new GameCommunityMain(new GameCommunitySettings(appName, packageName, appId, appKey, appSecret), mainActivity);
			getInstance().setAppActivity(mainActivity);
			// Clears the cached check so the next checkNetwork asks the system again.
			getInstance().setHasCheckedNetwork(false);
		}
	}

	/**
	 * 退出游戏
	 */
	public static void exit() {
		// Any exception during teardown is caught and printed, so it does not reach the caller;
		// mInstance is not cleared, so getInstance stays non-null afterwards.
		try {
			if (getInstance() != null) {
				sCategory.clear();
				ShareCategoryView.sClientMenus.clear();
				BaseActivity.exit();
				getInstance().getLoginControllor().logout(null);
				// Clearing the map lifts every repeat check, including the one in initializeSDK,
				// so the same arguments can initialise the SDK again.
				mValuesState.clear();// 重置参数
				
				// Runnables still queued on the main Handler are removed so they do not run after
				// logout.
				if (getInstance().getLoginControllor().mRemindRunnable != null) {
					getMainHandler().removeCallbacks(getInstance().getLoginControllor().mRemindRunnable);// 如果有未处理的自动登录，退出时需要暂停
				}
				if (getInstance().getLoginControllor().mAchievementRunnable != null) {
					getMainHandler().removeCallbacks(getInstance().getLoginControllor().mAchievementRunnable);// 如果有未处理的获取用户新获取的成就项
				}
				// Timers are cancelled and their fields set to null, so a second exit skips them.
				if (getInstance().getLoginControllor().mSmsTimer != null) {
					getInstance().getLoginControllor().mSmsTimer.cancel();
					getInstance().getLoginControllor().mSmsTimer = null;
				}
				if (getInstance().getLoginControllor().mRemindTimer != null) {
					getInstance().getLoginControllor().mRemindTimer.cancel();
                     getInstance().getLoginControllor().mRemindTimer = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存当前参数状态值
	 * 
	 * @param valueState
	 */
	public static boolean isAvailableValueState(final String key, final ValueState valueState) {
		// valueState为null时，不进行参数保存和拦截
		if (valueState == null) {
			// A null state always passes and nothing is stored.
			return true;
		}
		// The last state passed under a key is stored, and a call repeating it is refused. With A
		// stored, a call with B passes and is stored, and a later call with A passes again.
		if (mValuesState.containsKey(key)) {// 判断该请求是否是第一次请求，如果不是则判断是否与已保存的相同
			ValueState tempVs = mValuesState.get(key);
			// 参数发生变化了，允许请求
			if (!valueState.equals(tempVs)) {
				mValuesState.put(key, valueState);
				return true;
			}
			// Equal to the stored state, as ValueState.equals decides: the call is refused and the
			// map is left unchanged.
			return false;
		} else {
			// 该请求是第一次请求，保存参数信息，然后返回，允许请求
			mValuesState.put(key, valueState);
			return true;
		}
	}

	public static boolean isUseProxy() {
		return mUseProxy;
	}

	/**
	 * With no instance, the request still gets a reply: a ServerException body is built and passed
	 * to onResponse with status 0, and the request handles it like a server response. Exceptions
	 * from either path are printed and not rethrown.
	 */
	public static void makeRequest(BaseRequest request) {
		try {
			GameCommunityMain main = getInstance();
			if (main == null) {
				ServerException e = new ServerException();
				e.setExceptionClass("No game");
				e.setMessage("OpenGame has not been initialized.");
				request.onResponse(0, e.generate().getBytes());
			} else {
				main.execRequest(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void execRequest(BaseRequest request) {
		// Without a connection the request fails at once through onResponseError, and nothing is
		// queued.
		if (!Util.isNetworkConnected(mContext)) {
			request.onResponseError(getContext().getString(ResourcesUtil.getString("gc_error_network")));
		} else {
			// Requests that do not need login go straight to the Client.
			if (!request.wantsLogin()) {
				mClient.makeRequest(request);
			} else {
				if (getLoginControllor().isUserLoggedIn()) {
					mClient.makeRequest(request);
				} else {
					// The request is not sent here; it waits in the login controller's queue while
					// a login is started.
					Util.showMessage(getContext(), ResourcesUtil.getString("gc_login_need"));
					// 请求排队，登录成功后再发送
					getLoginControllor().enQuequeRequests(request);
					getLoginControllor().login();
				}
			}
		}
	}

	public void displayErrorDialog(final CharSequence errorMessage) {
		// Posted to the main Handler so the dialog is built on the UI thread, with the main
		// activity as its context.
		getMainHandler().post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(getContext()).setMessage(errorMessage).setNegativeButton(getRString(ResourcesUtil.getString("gc_ok")), null).show();
			}
		});
	}

	/**
	 * 获取游戏ID
	 */
	public String getAppID() {
		return mSettings.getId();
	}

	/**
	 * 获取游戏名称
	 */
	public String getAppName() {
		return mSettings.getName();
	}

	/**
	 * 获取游戏版本
	 */
	public String getAppVersion() {
		// Read once from the package manager and cached; any failure, such as the package not
		// being found, falls back to "1.0".
		if (mAppVersion == null) {
			Context ctx = getContext();
			// 获得版本号
			try {
				mAppVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			} catch (Exception e) {
				mAppVersion = "1.0";
			}
		}
		return mAppVersion;
	}

	/**
	 * mClient is returned as an AbstractHttpClient, so Client must be a subclass of it.
	 */
	public AbstractHttpClient getClient() {
		return mClient;
	}

	public static Const.Network getCurrentNetwork() {
		return mCurrentNetwork;
	}

	public boolean hasCheckedNetwork() {
		return mHasCheckedNetwork;
	}

	public boolean isUseWiFi() {
		return mUseWiFi;
	}

	public String getAppKey() {
		return mSettings.getKey();
	}

	public Context getContext() {
		return mContext;
	}

	public String getPackageName() {
		return mSettings.getPackageName();
	}

	public static Handler getMainHandler() {
		return sMainHandler;
	}

	/**
	 * Needs an instance; before initializeSDK, getInstance is null.
	 */
	public static String getRString(int resId) {
		return getInstance().getContext().getResources().getString(resId);
	}

	public GameCommunityLogin getLoginControllor() {
		return mLoginControllor;
	}

	public CurrentUser getCurrentUser() {
		return getLoginControllor().getCurrentUser();
	}

	public void setUseWiFi(boolean useWiFi) {
		this.mUseWiFi = useWiFi;
	}

	public void setLoginControllor(GameCommunityLogin mLoginControllor) {
		this.mLoginControllor = mLoginControllor;
	}

	public void setHasCheckedNetwork(boolean hasCheckedNetwork) {
		this.mHasCheckedNetwork = hasCheckedNetwork;
	}

	public static void setCurrentNetwork(Const.Network network) {
		mCurrentNetwork = network;
	}

	public static void setUseProxy(boolean mUseProxy) {
		GameCommunityMain.mUseProxy = mUseProxy;
	}

	public static void setMainHandler(Handler mainHandler) {
		sMainHandler = mainHandler;
	}

	public static void setInstance(GameCommunityMain instance) {
		mInstance = instance;
	}

	public Activity getAppActivity() {
		return this.mActivity;
	}

	public void setAppActivity(Activity activity) {
		this.mActivity = activity;
	}

	public boolean isNeedSavePendingData() {
		return mNeedSavePendingData;
	}

	public void setNeedSavePendingData(boolean needSavePendingData) {
		this.mNeedSavePendingData = needSavePendingData;
	}

	/**
	 * 通过主线程Handler执行runnable
	 * 
	 * @param runnable
	 */
	public final void runOnUiThread(Runnable runnable) {
		// Unlike Activity.runOnUiThread, this always queues the runnable, even on the UI thread,
		// and needs the main Handler to exist.
		getMainHandler().post(runnable);
	}

	public boolean isGetingModules() {
		return mIsGetingModules;
	}

	public void setGetingModules(boolean isGetingModules) {
		this.mIsGetingModules = isGetingModules;
	}

	public String getCurrentChallengeId() {
		return mCurrentChallengeId;
	}

	public void setCurrentChallengeId(String challengeId) {
		this.mCurrentChallengeId = challengeId;
	}

	public String getCurrentChallengeCrossId() {
		return mCurrentChallengeCrossId;
	}

	public void setCurrentChallengeCrossId(String challengeCrossId) {
		this.mCurrentChallengeCrossId = challengeCrossId;
	}

	public IChallenge getChallengeDelegate() {
		return mChallengeDelegate;
	}

	public void setChallengeDelegate(IChallenge challengeDelegate) {
		this.mChallengeDelegate = challengeDelegate;
	}

	/**
	 * 通过短信提交分数
	 */
	public void sendScoreMessage(final String leaderboardId, final long score) {
		// Needs a SIM card; without one, only a message is shown.
		if (!Util.isSimcardAvailable(mContext)) {
			Util.showMessage(mContext, ResourcesUtil.getString("gc_error_no_sim_card"));
		} else {
			//验证分数的合法性
			if (!GameCommunityMain.isAvailableValueState("key_of_values_state_score_message", new ValueState(getAppID(), leaderboardId, "0", String.valueOf(score)))) {
				// This state holds no user id, so the check works without login; it is stored
				// before sending and removed again on failure or timeout.
				return;
			}
			// The message body is the board id and score joined by "|", so board "3" and score
			// 1200 give "3|1200"; on success both local tables are emptied, as with a server
			// submit.
			SmsUtils.sendMessage(mContext, "1065000000", leaderboardId + "|" + score, new SmsSendCallback(mContext) {
				@Override
				public void onSendSuccess(String address, String message) {
					//清空表
					DBHelper.getHelper(mContext).deleteMovements();
					DBHelper.getHelper(mContext).deleteScores();
					Util.showMessage(mContext, ResourcesUtil.getString("gc_send_score_with_message_ok"));
				}

				@Override
				public void onSendFailure(String address, String message) {
					// not sent: the same score must pass the repeat check when it is sent again
					mValuesState.remove("key_of_values_state_score_message");
					Util.showMessage(mContext, ResourcesUtil.getString("gc_send_score_with_message_failure"));
				}

				@Override
				public void onTimeout() {
					mValuesState.remove("key_of_values_state_score_message");
					Util.showMessage(mContext, ResourcesUtil.getString("gc_send_score_time_out"));
				}
			}, 0);
		}
	}

	/**
	 * 通过短信提交分数，结果交给回调
	 */
	public void sendScoreMessage(final String leaderboardId, final long score, final SmsSendCallback callback) {
		// Same SIM check, repeat check and body as above; the caller's callback, which may be
		// null, receives each outcome after the local handling.
		if (!Util.isSimcardAvailable(mContext)) {
			Util.showMessage(mContext, ResourcesUtil.getString("gc_error_no_sim_card"));
		} else {
			//验证分数的合法性
			if (!GameCommunityMain.isAvailableValueState("key_of_values_state_score_message", new ValueState(getAppID(), leaderboardId, "0", String.valueOf(score)))) {
				return;
			}
			SmsUtils.sendMessage(mContext, "1065000000", leaderboardId + "|" + score, new SmsSendCallback(mContext) {
				@Override
				public void onSendSuccess(String address, String message) {
					//清空表
					DBHelper.getHelper(mContext).deleteMovements();
					DBHelper.getHelper(mContext).deleteScores();
					if (callback != null) {
						callback.onSendSuccess(address, message);
					}
				}

				@Override
				public void onSendFailure(String address, String message) {
					mValuesState.remove("key_of_values_state_score_message");
					if (callback != null) {
						callback.onSendFailure(address, message);
					}
				}

				@Override
				public void onTimeout() {
					mValuesState.remove("key_of_values_state_score_message");
					if (callback != null) {
						callback.onTimeout();
					}
				}
			}, 0);
		}
	}
}
