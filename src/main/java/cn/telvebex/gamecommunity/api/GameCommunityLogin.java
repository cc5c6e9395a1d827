/*
 * Runs the community login lifecycle: it picks a login route (a SIM token bound by SMS, proxy
 * auto-registration, or a saved account and password), sends the matching NetRequest, and on
 * success builds the CurrentUser. It then saves encrypted user and token data in a SyncedStore,
 * refreshes the category and module tables through DBHelper, and replays requests queued while
 * logged out. Shared state (mIsLoging, mDialog, mCurrentUser and the static Const fields sSimId,
 * sRandomId and sLoginToken) links the steps: the SMS path fills sSimId and sRandomId, a Timer
 * polls until sLoginToken is set, and the token login uses both. After a login, reminders and
 * achievements are posted with a delay on the main handler, logout removes them, and results go to
 * the ILogin delegate.
 */
package cn.telvebex.gamecommunity.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.callback.IHttpRsp;
import cn.telvebex.gamecommunity.callback.ILogin;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.request.BaseRequest;
import cn.telvebex.gamecommunity.request.Client;
import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.request.RequestDelegate;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.Achievement.ListCallback;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.CurrentUser;
import cn.telvebex.gamecommunity.resource.Module;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.resource.UserAchievement;
import cn.telvebex.gamecommunity.resource.UserToken;
import cn.telvebex.gamecommunity.resource.UserToken.TokenCallback;
import cn.telvebex.gamecommunity.response.LoginResponse;
import cn.telvebex.gamecommunity.response.Response;
import cn.telvebex.gamecommunity.sms.SmsUtils;
import cn.telvebex.gamecommunity.sms.TelephonyMgr;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.DESUtils;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.SyncedStore;
import cn.telvebex.gamecommunity.utility.SyncedStore.Editor;
import cn.telvebex.gamecommunity.utility.SyncedStore.Reader;
import cn.telvebex.gamecommunity.utility.Util;
import cn.telvebex.gamecommunity.view.RemindView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 社区用户管理（该类请结合ILogin的回调一起使用）
 * @see ILogin
 */
public class GameCommunityLogin {

    /**
     * Tag passed to Util.log for every trace message in this class.
     */
    private static final String LOG_TAG = "CommunityActivity";

    /**
     * 最大支持获取的token次数
     */
    private static final int TOKEN_FETCH_COUNT = 3;

    /**
     * 发送短信的超时时间（单位：毫秒）
     */
    private static final int SMS_TIME_OUT = 15000;

    /**
     * 获取token的延迟及间隔时间（单位：毫秒）
     */
    private static final int TOKEN_FETCH_DELAY = 8000;

    /**
     * Used to show dialogs, start activities, open DBHelper and build the SyncedStore.
     */
    private Context mContext;

    /**
     * True while a login request is in flight; login(), loginByCmnet() and loginByCmwap() check it
     * so they don't start a second attempt. It is cleared on success, in onLoginFailure() and in
     * loginFromActivity().
     */
    private boolean mIsLoging;

    /**
     * The dialog is shown only while isRedirectToMain() is true and is dismissed on every login
     * outcome.
     */
    private ProgressDialog mDialog;

    /**
     * When true, a successful SIM or proxy login shows the dialog and opens CommunityActivity;
     * login() sets it false for a silent background login.
     */
    private boolean mIsRedirectToMain = true;

    /**
     * Created lazily by getPrefs(); always read through that getter.
     */
    private SyncedStore mPrefs;

    private ILogin mLoginDelegate;

    /**
     * Null means logged out; isUserLoggedIn() and userLoggedOut() test it.
     */
    private CurrentUser mCurrentUser;

    /**
     * Stays null until enQuequeRequests() adds a request; postQuequedRequests() sends the requests
     * and resets this to null.
     */
    private List<BaseRequest> mQueuedRequests;

    /**
     * Set when the login screen is opened so that loginFromActivity() never starts it twice; only
     * setInLoginActivity() clears it.
     */
    private boolean mInLoginActivity = false;

    /**
     * Counts failed token fetches for the current SMS; reset when an SMS is sent and when a fetch
     * succeeds.
     */
    private int mFetchUserTokenTimes = 0;

    // 当前SIM卡发送短信获取Token的定时器
    public Timer mSmsTimer;

    /**
     * The ProgressDialog is built from this context, so the context must be able to host a dialog
     * whenever the dialog is shown. Because the dialog is cancelable, the back key hides it but
     * does not stop the request or reset mIsLoging.
     */
    public GameCommunityLogin(Context context) {
        mContext = context;
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(mContext.getString(ResourcesUtil.getString(
                "gc_logining")));
        mDialog.setCancelable(true);
    }

    /**
     * The editor is committed in finally even if the removal throws; with rememberPassword true
     * nothing is removed, which lets logout keep the saved user.
     */
    private void clearPrefs(boolean rememberPassword) {
        Editor editor = getPrefs().edit();
        try {
            if (!rememberPassword)
                clearUser(editor);
        } finally {
            editor.commit();
        }
    }

    /**
     * Keys are the decrypted SIM id plus a suffix, the same scheme saveUserToken() writes and
     * isExistAvailableToken() reads; removing them forces the next cmnet login through a new SMS
     * bind.
     */
    private void clearPrefsToken() {
        Editor editor = getPrefs().edit();
        try {
            String simId = DESUtils.decryptToString(DESUtils
                    .hexStringToBytes(Const.sSimId));
            // Both entries go, because isExistAvailableToken() needs the token and the stored IMSI
            // together.
            editor.remove(simId + "_TOKEN");
            editor.remove(simId + "_IMSI");
        } finally {
            editor.commit();
        }
    }

    /**
     * Only the user blob is removed; last_logged_user_id stays so userLoggedIn() can still tell
     * when a different account logs in.
     */
    private void clearUser(Editor editor) {
        editor.remove("last_logged_in_user");
    }

    /**
     * 发送短信后定时获取登录Token
     */
    private void regularFetchToken() {
        Util.log(LOG_TAG, "Send sms successfully.");
        final Timer timer = new Timer();
        mSmsTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(Const.sLoginToken)
                        && mFetchUserTokenTimes < TOKEN_FETCH_COUNT) {
                    fetchLoginToken(Const.sSimId, Const.sRandomId);
                } else {
                    // Cancelling from inside the task stops later ticks; the current run still
                    // finishes.
                    timer.cancel();
                }
            }
        }, TOKEN_FETCH_DELAY, TOKEN_FETCH_DELAY);
    }

    /**
     * 获取随机数
     * @param num
     * @return
     */
    protected String getRandomNum(int num) {
        Random rand = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < num; i++) {
            sb.append(String.valueOf(rand.nextInt(10)));
        }
        return sb.toString();
    }

    /**
     * 发送短信绑定Token
     */
    private void sendMsgBindToken() {
        // Const.sSimId is filled as a side effect of isExistAvailableToken(); without it there is
        // nothing to bind, so the user is sent to the login screen and the login state is reset.
        if (TextUtils.isEmpty(Const.sSimId)) {
            loginFromActivity();
            onLoginFailure();
        } else {
            // The counter and token are reset and a new 6-digit nonce is drawn, so polls from an
            // earlier SMS can't count against or satisfy this one.
            mFetchUserTokenTimes = 0;
            Const.sLoginToken = null;
            Const.sRandomId = getRandomNum(6);
            // The body carries the encrypted SIM id and the nonce; fetchLoginToken() later sends
            // the same two values, so neither may change until polling ends.
            String sms = "#cmnetToken#" + Const.sSimId + "#" + Const.sRandomId
                    + "#";
            Util.log(LOG_TAG, "Start send message.");
            // The polling timer starts before the message is handed to SmsUtils; the first poll
            // comes TOKEN_FETCH_DELAY ms later.
            regularFetchToken();
            SmsUtils.sendMessage(mContext, "1065889915", sms, null,
                    SMS_TIME_OUT);
        }
    }

    /**
     * Only the failure that makes the count equal TOKEN_FETCH_COUNT falls back to the login
     * screen. On success the token is stored both in Const and encrypted in the store, and then
     * loginByToken() is called, which sets mIsLoging back to true for the token request.
     */
    private void fetchLoginToken(String simId, String randomId) {
        UserToken.getLoginToken(simId, randomId, new TokenCallback() {
            @Override
            public void onFailure(String errorInfo) {
                mFetchUserTokenTimes++;
                if (mFetchUserTokenTimes == TOKEN_FETCH_COUNT) {
                    loginFromActivity();
                    onLoginFailure();
                }
            }

            @Override
            public void onSuccess(UserToken userToken) {
                mFetchUserTokenTimes = 0;
                mIsLoging = false;
                Const.sLoginToken = userToken.getToken();
                // Saving the token under the SIM's IMSI lets a later isExistAvailableToken() skip
                // the SMS step.
                saveUserToken(userToken);
                loginByToken();
            }
        });
    }

    /**
     * Uses the sim id and token held in Const. On failure it only shows the message; the state
     * cleanup runs in the request's own onFailure.
     */
    private void loginByToken() {
        loginByToken(Const.sSimId, Const.sLoginToken, new IHttpRsp() {
            @Override
            public void onFailure(String errorInfo) {
                Util.showMessage(mContext, errorInfo);
            }

            @Override
            public void onSuccess(Object rspObj) {
                if (isRedirectToMain()) {
                    mContext.startActivity(new Intent(mContext,
                            CommunityActivity.class));
                }
                if (rspObj instanceof User) {
                    // gc_login_success is a format string that receives the user's name.
                    String loginContent = String.format(GameCommunityMain
                            .getRString(ResourcesUtil.getString(
                                    "gc_login_success")), ((User) rspObj)
                            .getName());
                    Util.showMessage(mContext, loginContent);
                }
            }
        });
    }

    /**
     * The imsi and token arguments are left out when empty. Status 0 completes the login, status
     * 1004 means the token was refused, and any other status reports the server message. A parsing
     * or cast exception maps to gc_unexpected_response_format.
     */
    private void loginByToken(String simId, String token, final IHttpRsp delegate) {
        mIsLoging = true;
        RequestArgs rargs = new RequestArgs();
        if (!TextUtils.isEmpty(simId))
            rargs.put("imsi", simId);
        if (!TextUtils.isEmpty(token))
            rargs.put("token", token);
        rargs.put("combination", "1");
        new NetRequest(rargs) {

            @Override
            public String path() {
                return getRelatedPath("token_login");
            }

            @Override
            public String method() {
                return "POST";
            }

            @Override
            public void onSuccess(Object rspObj) {
                try {
                    // The dialog is dismissed before the status is read, so it closes for every
                    // outcome.
                    if (mDialog.isShowing())
                        mDialog.dismiss();
                    Response rsp = (Response) rspObj;
                    switch (rsp.getStatus()) {
                    case 0:
                        mIsLoging = false;
                        // A Response that isn't a LoginResponse throws here and lands in the catch
                        // below.
                        LoginResponse loginRsp = (LoginResponse) rspObj;
                        User user = loginRsp.getUser();
                        // The user is set before config and queued requests are handled, so
                        // replayed requests run while logged in; the delegate must be non-null on
                        // this path.
                        userLoggedIn(user);
                        saveConfigInfos(loginRsp.getCategoryVersion(),
                                loginRsp.getCategories(), loginRsp.getModules());
                        postQuequedRequests();
                        delegate.onSuccess(user);
                        break;
                    case 1004:
                        // onFailure runs onLoginFailure(), whose clearPrefsToken() builds its keys
                        // from Const.sSimId, so the Const fields are nulled only afterwards.
                        onFailure(GameCommunityMain.getRString(ResourcesUtil
                                .getString("gc_login_with_token_fail")));
                        Const.sSimId = null;
                        Const.sLoginToken = null;
                        break;
                    default:
                        onFailure(rsp.getMessage());
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(GameCommunityMain.getRString(ResourcesUtil
                            .getString("gc_unexpected_response_format")));
                }
            }

            @Override
            public void onFailure(String errorInfo) {
                // Clears the current user and the stored token before the delegate is told.
                onLoginFailure();
                if (delegate != null)
                    delegate.onFailure(errorInfo);
            }

        }.launch();
    }

    /**
     * Resets the dialog, the flag and the current user, and removes the saved token for
     * Const.sSimId, so the next cmnet attempt goes through the SMS bind.
     */
    private void onLoginFailure() {
        if (mDialog.isShowing())
            mDialog.dismiss();
        mIsLoging = false;
        setCurrentUser(null);
        clearPrefsToken();
    }

    /**
     * 判断当前是否已经存在有效的Token
     * @return
     */
    private boolean isExistAvailableToken() {
        // On dual-SIM phones slot 0 is checked first and slot 1 only when slot 0 has no valid
        // token. Const.sSimId keeps the last non-empty value written: if neither slot has a token,
        // it ends as slot 1's encrypted IMSI, or slot 0's when slot 1 has none.
        boolean isExist;
        if (TelephonyMgr.isDualMode()) {
            isExist = isExistAvailableToken(0)
                    || isExistAvailableToken(1);
        } else {
            isExist = isExistAvailableToken(-1);
        }
        return isExist;
    }

    /**
     * 判断本地是否存有有效Token
     * @param index
     * @return
     */
    private boolean isExistAvailableToken(int index) {
        // An index of 0 or 1 reads that slot's subscriber id; any other value (callers pass -1)
        // reads the single-SIM IMSI. The token counts as valid only when the stored encrypted IMSI
        // equals the encrypted IMSI of the current SIM.
        Util.log(LOG_TAG, "Validate token[" + index + "] saved in local file...");
        
        String imsi;
        if (index == 0 || index == 1) {
            imsi = TelephonyMgr.getSubscriberId(index);
        } else {
            imsi = TelephonyMgr.getIMSI(mContext);
        }
        
        String tokenKey = imsi + "_TOKEN";
        String imsiKey = imsi + "_IMSI";
        Reader reader = getPrefs().read();
        try {
            String dstToken = reader.getString(tokenKey, null);
            String dstImsi = reader.getString(imsiKey, null);
            String curImsi = getEncryptedIMSI(index);
            
            // encrypted SIM ID is saved for later using
            if (!TextUtils.isEmpty(curImsi))
                Const.sSimId = curImsi;

            if (TextUtils.isEmpty(dstToken) || TextUtils.isEmpty(dstImsi)
                    || TextUtils.isEmpty(curImsi) || !curImsi.equals(dstImsi)) {
                return false;
            } else {
                // token is decrypted and saved for later using
                Const.sLoginToken = DESUtils.decryptToString(DESUtils
                        .hexStringToBytes(dstToken));
                return true;
            }
        } finally {
            // complete() pairs with read() and runs on both return paths.
            reader.complete();
        }
    }

    /**
     * 获取当前SIM卡加密后的IMSI
     * @param index SIM卡位置
     * @return
     */
    private String getEncryptedIMSI(int index) {
        Util.log(LOG_TAG, "Get current sim[" + index + "] id...");
        String sid;
        if (index == 0 || index == 1) {
            sid = TelephonyMgr.getSubscriberId(index);
        } else {
            sid = TelephonyMgr.getIMSI(mContext);
        }
        if (!TextUtils.isEmpty(sid)) {
            try {
                return DESUtils.encryptToString(sid.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Decrypts the stored blob and passes it to Util.userFromString; login() treats a null result,
     * or a missing account or password, as no saved credentials.
     */
    private User getLastLoggedUser() {
        String needSavedUser = null;
        Reader reader = getPrefs().read();
        try {
            String savedUser = reader.getString(
                    "last_logged_in_user", null);
            if (savedUser != null) {
                needSavedUser = DESUtils.decryptToString(DESUtils
                        .hexStringToBytes(savedUser));
            }
        } finally {
            reader.complete();
        }
        return Util.userFromString(needSavedUser);
    }

    public boolean isUserLoggedIn() {
        return getCurrentUser() != null;
    }

    /**
     * Rebuilds GameCommunityMain.sCategory from the database. Top-level rows (parent "0") are
     * keyed by their own key, and children by their parent's key followed by their own; for
     * example a child "top" under a parent keyed "bbs" becomes "bbstop". Children whose parent
     * isn't found are not added.
     */
    private void initCategory() {
        GameCommunityMain.sCategory.clear();
        List<Category> cateList = DBHelper.getHelper(mContext).getCategories();
        for (Category cate : cateList) {
            if ("0".equals(cate.getParentId())) {
                GameCommunityMain.sCategory.put(cate.getKey(), cate);
            } else {
                for (Category pCate : cateList) {
                    if (pCate.getCategoryId().equals(cate.getParentId())) {
                        GameCommunityMain.sCategory.put(pCate.getKey()
                                + cate.getKey(), cate);
                    }
                }
            }
        }
    }

    /**
     * 执行登录开始方法
     */
    public void lanuchLoginFlow() {
        if (!Util.isNetworkConnected(mContext)) {
            Util.showMessage(mContext,
                    ResourcesUtil.getString("gc_error_network"));
        } else {
            if (!TelephonyMgr.isSimcardOK(mContext)) {
                // 无SIM卡时进入登录页面
                loginFromActivity();
            } else if (GameCommunityMain.isUseProxy()) {
                // WAP模式自动登录
                loginByCmwap();
            } else {
                // NET模式
                loginByCmnet();
            }
        }
    }

    /**
     * 根据用户上次登录信息自动进行登录（自动登录用户在登录前若存在登录信息则自动登录）
     */
    public void login() {
        // The task is posted to the main handler so the checks and state changes run on that
        // thread.
        Runnable task = new Runnable() {
            public void run() {
                if (! mIsLoging && ! isUserLoggedIn()) {
                    // A silent login: no dialog is shown and no activity opens on success.
                    setRedirectToMain(false);
                    if (GameCommunityMain.isUseProxy()) {
                        loginByCmwap();
                    } else {
                        // Saved account and password come first; without them the saved user is
                        // cleared and only an existing stored token is tried, so this path never
                        // sends an SMS.
                        User lastUser = getLastLoggedUser();
                        if (lastUser != null
                                && ! TextUtils.isEmpty(lastUser.getAccount())
                                && ! TextUtils.isEmpty(lastUser.getPassword())) {
                            loginByWlan(lastUser.getAccount(),
                                    lastUser.getPassword(), null,
                                    lastUser.isRememberPassword());
                        } else {
                            clearPrefs(false);
                            if (isExistAvailableToken())
                                loginByToken();
                        }
                    }
                }
            }
        };
        GameCommunityMain.getMainHandler().post(task);
    }

    public void loginByCmnet() {
        // A repeated call during a login only shows the dialog again.
        if (mIsLoging) {
            if (isRedirectToMain() && !mDialog.isShowing())
                mDialog.show();
        } else {
            if (isRedirectToMain())
                mDialog.show();
            // The flag is set before the token check, so a call arriving while the SMS bind runs
            // is treated as a repeat.
            mIsLoging = true;
            // Besides the check, this loads Const.sLoginToken, or sets Const.sSimId for
            // sendMsgBindToken().
            if (isExistAvailableToken()) {
                loginByToken();
            } else {
                sendMsgBindToken();
            }
        }
    }

    /**
     * Same repeat guard as loginByCmnet(). The private overload sets mIsLoging; this delegate
     * clears the login state on failure and handles the dialog, redirect and welcome text on
     * success.
     */
    public void loginByCmwap() {
        if (mIsLoging) {
            if (isRedirectToMain() && !mDialog.isShowing())
                mDialog.show();
        } else {
            if (isRedirectToMain())
                mDialog.show();
            loginByCmwap(new IHttpRsp() {
                @Override
                public void onFailure(String errorInfo) {
                    Util.showMessage(mContext, errorInfo);
                    onLoginFailure();
                }

                @Override
                public void onSuccess(Object rspObj) {
                    mIsLoging = false;
                    if (mDialog.isShowing())
                        mDialog.dismiss();
                    if (isRedirectToMain())
                        mContext.startActivity(new Intent(mContext,
                                CommunityActivity.class));
                    if (rspObj instanceof User) {
                        String loginContent = String.format(GameCommunityMain
                                .getRString(ResourcesUtil.getString(
                                        "gc_login_success")), ((User) rspObj)
                                .getName());
                        Util.showMessage(mContext, loginContent);
                    }
                }
            });
        }
    }

    /**
     * Used by login() for silent re-login with saved credentials; success only shows the welcome
     * text and never opens an activity.
     */
    private void loginByWlan(String account, String password,
            String plateform, boolean isSavePwd) {
        loginByWlan(account, password, plateform, isSavePwd, new IHttpRsp() {
            @Override
            public void onFailure(String errorInfo) {
                Util.showMessage(mContext, errorInfo);
            }

            @Override
            public void onSuccess(Object rspObj) {
                if (rspObj instanceof User) {
                    String loginContent = String.format(GameCommunityMain
                            .getRString(ResourcesUtil.getString(
                                    "gc_login_success")), ((User) rspObj)
                            .getName());
                    Util.showMessage(mContext, loginContent);
                }
            }
        });
    }

    /**
     * 使用账号和密码登录
     * @param account
     * @param password
     * @param plateform
     */
    public void loginByWlan(final String account, final String password,
            String plateform, final boolean isSavePwd, final IHttpRsp delegate) {
        // The credentials are sent only when both are non-null; otherwise the request carries just
        // the combination flag.
        RequestArgs rargs = new RequestArgs();
        rargs.put("combination", "1");
        if (account != null && password != null) {
            rargs.put("user_name", account);
            rargs.put("user_pwd", password);
        }
        mIsLoging = true;
        new NetRequest(rargs) {
            @Override
            public String path() {
                return getRelatedPath("login");
            }

            @Override
            public String method() {
                return "POST";
            }

            @Override
            public void onSuccess(Object rspObj) {
                // Cleared before parsing, so it is false even if the response turns out to be
                // malformed and onFailure runs.
                mIsLoging = false;
                try {
                    LoginResponse loginRsp = (LoginResponse) rspObj;
                    User user = loginRsp.getUser();
                    // The account, password and remember flag are copied onto the user before
                    // userLoggedIn(), so the blob saved by saveUser() carries them for a later
                    // login().
                    user.setAccount(account);
                    user.setPassword(password);
                    user.setRememberPassword(isSavePwd);
                    userLoggedIn(user);
                    saveConfigInfos(loginRsp.getCategoryVersion(),
                            loginRsp.getCategories(), loginRsp.getModules());
                    postQuequedRequests();
                    delegate.onSuccess(user);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(GameCommunityMain.getRString(ResourcesUtil
                            .getString("gc_unexpected_response_format")));
                }
            }

            @Override
            public void onFailure(String errorInfo) {
                // onLoginFailure() also drops the current user and the stored token; the delegate
                // may be null on this path but not on success.
                onLoginFailure();
                if (delegate != null)
                    delegate.onFailure(errorInfo);
            }
        }.launch();
    }

    /**
     * GET to auto_reg with no credentials. When the server's user id matches the last saved user,
     * the saved account, password and remember flag carry over so saving doesn't lose them; a
     * different user is saved as returned. Failure only clears the flag, and the caller's delegate
     * does the rest.
     */
    private void loginByCmwap(final IHttpRsp delegate) {
        mIsLoging = true;
        RequestArgs rargs = new RequestArgs();
        rargs.put("combination", "1");
        new NetRequest(rargs) {
            @Override
            public String path() {
                return getRelatedPath("auto_reg");
            }

            @Override
            public String method() {
                return "GET";
            }

            @Override
            public void onSuccess(Object rspObj) {
                mIsLoging = false;
                try {
                    LoginResponse loginRsp = (LoginResponse) rspObj;
                    User remoteUser = loginRsp.getUser();
                    User lastUser = getLastLoggedUser();
                    User user = remoteUser;
                    if (lastUser != null && remoteUser != null) {
                        if (lastUser.getUserId().equals(remoteUser.getUserId())) {
                            remoteUser.setAccount(lastUser.getAccount());
                            remoteUser.setPassword(lastUser.getPassword());
                            remoteUser.setRememberPassword(lastUser
                                    .isRememberPassword());
                        }
                    }
                    userLoggedIn(user);
                    saveConfigInfos(loginRsp.getCategoryVersion(),
                            loginRsp.getCategories(), loginRsp.getModules());
                    postQuequedRequests();
                    delegate.onSuccess(user);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(GameCommunityMain.getRString(ResourcesUtil
                            .getString("gc_unexpected_response_format")));
                }
            }

            @Override
            public void onFailure(String errorInfo) {
                mIsLoging = false;
                if (delegate != null)
                    delegate.onFailure(errorInfo);
            }
        }.launch();
    }

    /**
     * The version is kept as a pseudo category row (key "CategoryVersion", id "-1", parent "0",
     * name holding the number). Data is refreshed only when that row is missing or older; for
     * example stored "3" with server 4 replaces modules and categories, while server 3 just
     * rebuilds the map from the existing rows. Modules refresh only together with categories.
     */
    private void saveConfigInfos(int ver, List<Category> cate,
            List<Module> modules) {
        Category dbVersion = DBHelper.getHelper(mContext).getCategory(
                "CategoryVersion");
        if (dbVersion == null
                || Integer.valueOf(dbVersion.getName()).intValue() < ver) {
            saveSystemModules(modules);
            DBHelper.getHelper(mContext).deleteCategories();
            Category curVersion = new Category();
            curVersion.setCategoryId("-1");
            curVersion.setParentId("0");
            curVersion.setName(String.valueOf(ver));
            curVersion.setKey("CategoryVersion");
            // The version row and all categories are inserted between lockDatabase() and
            // unlockDatabase().
            DBHelper.getHelper(mContext).lockDatabase();
            DBHelper.getHelper(mContext).insertCategory(curVersion);
            for (Category category : cate) {
                DBHelper.getHelper(mContext).insertCategory(category);
            }
            DBHelper.getHelper(mContext).unlockDatabase();
            // Called in both branches, so sCategory always reflects the database after a login.
            initCategory();
        } else {
            initCategory();
        }
    }

    /**
     * All modules are deleted first; each inserted Module gets the row id returned by
     * insertModule().
     */
    private void saveSystemModules(List<Module> modules) {
        DBHelper.getHelper(mContext).deleteModules();
        DBHelper.getHelper(mContext).lockDatabase();
        for (Module module : modules) {
            module.setId(DBHelper.getHelper(mContext).insertModule(module));
        }
        DBHelper.getHelper(mContext).unlockDatabase();
    }

    /**
     * Stores the encrypted user blob, and the encrypted user id when that id is non-empty.
     * Exceptions are swallowed, and the caller commits the editor.
     */
    private void saveUser(Editor editor, User user) {
        try {
            String saveuStr = DESUtils.encryptToString(user.generate()
                    .getBytes("UTF-8"));
            editor.putString("last_logged_in_user", saveuStr);
            String curUserId = DESUtils.encryptToString(user.getUserId()
                    .getBytes("UTF-8"));
            if (!TextUtils.isEmpty(user.getUserId())) {
                editor.putString("last_logged_user_id",
                        curUserId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the decrypted id of the last user, or null when none is stored; userLoggedIn() uses
     * it to detect an account switch.
     */
    private String loadLastloggedUserId() {
        String userId = null;
        Reader reader = getPrefs().read();
        try {
            String curUserId = reader.getString(
                    "last_logged_user_id", null);
            if (curUserId != null) {
                userId = DESUtils.decryptToString(DESUtils
                        .hexStringToBytes(curUserId));
            }
        } finally {
            reader.complete();
        }
        return userId;
    }

    /**
     * Writes only when both token and IMSI are non-empty. The server IMSI is already encrypted
     * hex: it is decrypted for the key prefix and stored unchanged under _IMSI, to match
     * getEncryptedIMSI(). The token is encrypted here, and isExistAvailableToken() decrypts it.
     */
    private void saveUserToken(UserToken userToken) {
        try {
            if (userToken != null
                    && !TextUtils.isEmpty(userToken.getToken())
                    && !TextUtils.isEmpty(userToken.getIMSI())) {
                Editor editor = getPrefs().edit();
                String saveToken = DESUtils.encryptToString(userToken
                        .getToken().getBytes("UTF-8"));
                String simId = userToken.getIMSI();
                String decryptedSimId = DESUtils.decryptToString(DESUtils
                        .hexStringToBytes(simId));
                editor.putString(decryptedSimId + "_TOKEN", saveToken);
                editor.putString(decryptedSimId + "_IMSI", simId);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登出社区当前用户
     * @param delegate
     */
    public void logout(RequestDelegate delegate) {
        // The request goes to GameCommunityMain.makeRequest, and local state is cleared right away
        // without waiting for the response.
        NetRequest request = new NetRequest() {
            @Override
            public String path() {
                return getRelatedPath("logon");
            }

            @Override
            public String method() {
                return "GET";
            }
        };
        GameCommunityMain.makeRequest(request);
        userLoggedOut();
    }

    /**
     * Does nothing when no user is logged in. The saved user is kept only if it remembered its
     * password, and the delegate receives the user that was removed.
     */
    private void userLoggedOut() {
        if (mCurrentUser != null) {
            User oldUser = mCurrentUser;
            this.clearPrefs(mCurrentUser.isRememberPassword());
            mCurrentUser = null;
            // the delayed reminds and achievements need a user; the next login posts them again
            GameCommunityMain.getMainHandler().removeCallbacks(mRemindRunnable);
            GameCommunityMain.getMainHandler().removeCallbacks(mAchievementRunnable);
            if (getLoginDelegate() != null)
                getLoginDelegate().userLoggedOut(oldUser);
        }
    }

    /**
     * 进行应用层校验
     * @param context
     * @param userAccount
     * @param password
     * @return
     */
    public static boolean verifyLoginInfo(Context context, String userAccount,
            String password) {
        if (TextUtils.isEmpty(userAccount) || TextUtils.isEmpty(password)) {
            Util.showMessage(context, ResourcesUtil
                    .getString("gc_login_account_or_password_null"));
            return false;
        } else if (userAccount.indexOf(' ') > -1
                || userAccount.indexOf('\r') > -1
                || userAccount.indexOf('\n') > -1) {
            Util.showMessage(context, ResourcesUtil
                    .getString("gc_login_need_avail_account"));
            return false;
        } else if (password.indexOf(' ') > -1 || password.indexOf('\r') > -1
                || password.indexOf('\n') > -1) {
            Util.showMessage(context, ResourcesUtil
                    .getString("gc_login_need_avail_password"));
            return false;
        }
        return true;
    }

    /**
     * The screen opens at most once until setInLoginActivity(false) is called.
     * FLAG_ACTIVITY_NEW_TASK lets mContext be a non-Activity context, and the dialog and flag are
     * reset so later attempts aren't blocked.
     */
    private void loginFromActivity() {
        if (! isInLoginActivity()) {
            if (mDialog.isShowing())
                mDialog.dismiss();
            setIsLoging(false);
            setInLoginActivity(true);
            Intent intent = new Intent(mContext, CommunityChildActivity.class);
            intent.putExtra("viewKey", "USER_LOGIN");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * 获取社区当前用户
     * @return
     */
    public CurrentUser getCurrentUser() {
        return mCurrentUser;
    }

    public void setCurrentUser(CurrentUser user) {
        mCurrentUser = user;
    }

    /**
     * Runs on a new thread and needs a current user. A null or empty list leaves the database
     * unchanged; otherwise the user's type-0 achievements are replaced, each is saved with type 0,
     * and unlocked ones also get a UserAchievement row with their unlock date.
     */
    public void getMyAchievements() {
        new Thread() {
            public void run() {
                Achievement.getUserAchievements(getCurrentUser().getUserId(),
                        new ListCallback() {
                            @Override
                            public void onFailure(String errorInfo) {
                                Util.log(LOG_TAG, errorInfo);
                            }

                            @Override
                            public void onSuccess(List<Achievement> dataList) {
                                if (dataList == null || dataList.isEmpty()) {
                                    return;
                                }
                                DBHelper.getHelper(mContext)
                                        .deleteUserAchievements(
                                                getCurrentUser().getUserId(),
                                                0);
                                for (Achievement tmpAchievement : dataList) {
                                    tmpAchievement
                                            .setType(0);
                                    DBHelper.getHelper(mContext)
                                            .saveAchievement(tmpAchievement);
                                    if (tmpAchievement.isUnlocked()) {
                                        UserAchievement uachi = new UserAchievement(
                                                getCurrentUser().getUserId(),
                                                tmpAchievement
                                                        .getAchievementId(),
                                                tmpAchievement.getUnlockDate());
                                        DBHelper.getHelper(mContext)
                                                .insertUserAchievement(uachi);
                                    }
                                }
                            }
                        });
            }
        }.start();
    }

    public void userLoggedIn(User user) {
        // Does nothing while GameCommunityMain has no instance.
        if (GameCommunityMain.getInstance() == null)
            return;
        Editor editor = getPrefs().edit();
        String curUserId = loadLastloggedUserId();
        // 若当前用户与之前的用户不同则清空之前用户缓存数据
        if (user != null && !TextUtils.isEmpty(user.getUserId())
                && !TextUtils.isEmpty(curUserId)
                && !curUserId.equals(user.getUserId())) {
            DBHelper.getHelper(mContext).deleteData(mContext);
            this.clearPrefs(false);
        }
        mCurrentUser = new CurrentUser();
        // A new CurrentUser is filled from the server user, so nothing from a previous session's
        // object carries over.
        mCurrentUser.shallowCopyAncestorType(user);

        try {
            saveUser(editor, user);
        } finally {
            editor.commit();
        }
        // A user with an empty id is still made current and saved, but gets no database row, no
        // delayed tasks and no delegate callback.
        if (! TextUtils.isEmpty(mCurrentUser.getUserId())) {
            User dbUser = DBHelper.getHelper(mContext).getUserById(
                    mCurrentUser.getUserId());
            // An existing profile blob from the database is reused; otherwise the user is saved
            // and the returned row id is stored on the current user.
            if (dbUser != null && dbUser.getProfileBlob() != null) {
                mCurrentUser.setProfileBlob(dbUser.getProfileBlob());
            } else {
                mCurrentUser.setId(DBHelper.getHelper(mContext).saveUser(user));
            }

            // Reminders start 2 s and achievements 5 s after login; userLoggedOut() removes both
            // if they haven't run yet.
            GameCommunityMain.getMainHandler().postDelayed(mRemindRunnable,
                    2000);
            GameCommunityMain.getMainHandler().postDelayed(mAchievementRunnable,
                    5000);
            if (getLoginDelegate() != null)
                getLoginDelegate().userLoggedIn(mCurrentUser);
        }
    }

    /**
     * 将消息推送到后台执行
     * @param request
     */
    public void enQuequeRequests(BaseRequest request) {
        if (request == null || request.getArgs() == null)
            return;
        if (getQueuedRequests() == null)
            setQueuedRequests(new ArrayList<BaseRequest>());
        try {
            String scoreStr = request.getArgs().getValue("score");
            String cScoreStr = request.getArgs().getValue("challenge_score");
            String achievementStr = request.getArgs().getValue("achievementId");
            if (! TextUtils.isEmpty(scoreStr)) {
                boolean isAddRequest = true;
                for (BaseRequest req : getQueuedRequests()) {
                    String reqScoreStr = req.getArgs().getValue("score");
                    if (! TextUtils.isEmpty(reqScoreStr)) {
                        isAddRequest = false;
                        if (Long.parseLong(scoreStr) > Long.parseLong(reqScoreStr)) {
                            // The method returns right after changing the list, so the for-each
                            // iterator is not advanced past the change.
                            getQueuedRequests().remove(req);
                            getQueuedRequests().add(request);
                            return;
                        }
                    }
                }
                if (isAddRequest) {
                    getQueuedRequests().add(request);
                }
            } else if (! TextUtils.isEmpty(cScoreStr)) {
                boolean isAddRequest = true;
                for (BaseRequest req : getQueuedRequests()) {
                    String reqScoreStr = req.getArgs().getValue(
                            "challenge_score");
                    if (! TextUtils.isEmpty(reqScoreStr)) {
                        isAddRequest = false;
                        if (Long.parseLong(cScoreStr) > Long
                                .parseLong(reqScoreStr)) {
                            getQueuedRequests().remove(req);
                            getQueuedRequests().add(request);
                            return;
                        }
                    }
                }
                if (isAddRequest) {
                    getQueuedRequests().add(request);
                }
            } else if (! TextUtils.isEmpty(achievementStr)) {
                boolean isAddRequest = true;
                for (BaseRequest req : getQueuedRequests()) {
                    String reqAchievementStr = req.getArgs().getValue(
                            "achievementId");
                    if (! TextUtils.isEmpty(reqAchievementStr)
                            && achievementStr.equals(reqAchievementStr)) {
                        isAddRequest = false;
                        break;
                    }
                }
                if (isAddRequest) {
                    getQueuedRequests().add(request);
                }
            } else {
                getQueuedRequests().add(request);
            }
        } catch (Exception e) {
            // Any exception, such as a score that isn't a number, still queues the request.
            getQueuedRequests().add(request);
            e.printStackTrace();
        }
    }

    /**
     * Each request is posted as its own task that sends it through the Client. The list is cleared
     * and nulled at once, and each task keeps its own request, so the next enqueue starts a new
     * list.
     */
    private void postQuequedRequests() {
        if (mQueuedRequests == null || mQueuedRequests.isEmpty()) {
            return;
        }
        for (final BaseRequest req : mQueuedRequests) {
            Runnable task = new Runnable() {
                public void run() {
                    ((Client) GameCommunityMain.getInstance().getClient())
                            .makeRequest(req);
                }
            };
            GameCommunityMain.getMainHandler().post(task);
        }
        mQueuedRequests.clear();
        mQueuedRequests = null;
    }

    /**
     * Cancels and drops mRemindTimer if it is set, then loads all reminders through a new
     * RemindView.
     */
    public void showCommunityRemind() {
        if (mRemindTimer != null) {
            mRemindTimer.cancel();
            mRemindTimer = null;
        }
        RemindView rView = new RemindView(mContext);
        rView.getAllReminds();
    }

    public ILogin getLoginDelegate() {
        return mLoginDelegate;
    }

    public void setLoginDelegate(ILogin delegate) {
        mLoginDelegate = delegate;
    }

    /**
     * Created on first use from mContext and reused afterwards.
     */
    public SyncedStore getPrefs() {
        if (mPrefs == null) {
            mPrefs = new SyncedStore(mContext);
        }
        return mPrefs;
    }

    public List<BaseRequest> getQueuedRequests() {
        return mQueuedRequests;
    }

    public void setQueuedRequests(List<BaseRequest> requests) {
        mQueuedRequests = requests;
    }

    public boolean isInLoginActivity() {
        return mInLoginActivity;
    }

    public void setInLoginActivity(boolean inLoginActivity) {
        this.mInLoginActivity = inLoginActivity;
    }

    public boolean isRedirectToMain() {
        return mIsRedirectToMain;
    }

    public void setRedirectToMain(boolean isRedirectToMain) {
        this.mIsRedirectToMain = isRedirectToMain;
    }

    public boolean isLoging() {
        return mIsLoging;
    }

    public void setIsLoging(boolean isLoging) {
        mIsLoging = isLoging;
    }

    /**
     * Only showCommunityRemind() in this class cancels and nulls it.
     */
    public Timer mRemindTimer;

    /**
     * Posted 2 s after a login with a user id; removed on logout.
     */
    public Runnable mRemindRunnable = new Runnable() {
        public void run() {
            showCommunityRemind();
        }
    };

    /**
     * Posted 5 s after a login with a user id; it fetches achievements on a background thread.
     */
    public Runnable mAchievementRunnable = new Runnable() {
        public void run() {
            getMyAchievements();
        }
    };
}
