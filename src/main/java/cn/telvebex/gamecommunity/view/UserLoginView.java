/*
 * Login screen. It pre-fills the account, password and remember flag from the last logged-in user,
 * which is stored encrypted in the login controller's preferences. It checks the input, then logs
 * in through the login controller. A value-state key blocks a second request for the same login
 * while one is pending. The controller's in-login-activity flag is set in initView and cleared on
 * failure, on success and in release.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.api.GameCommunityLogin;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.callback.IHttpRsp;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.resource.ValueState;
import cn.telvebex.gamecommunity.utility.DESUtils;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.SyncedStore;
import cn.telvebex.gamecommunity.utility.Util;

public class UserLoginView extends BaseView {

    private EditText account;
    private EditText password;
    private CheckBox remenberPassword;

    public UserLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads a hex string from preferences, turns it into bytes and decrypts it into the text that
     * Util.userFromString parses. reader.complete runs in finally, so the reader is finished even
     * if decryption throws. A missing entry passes null to userFromString.
     */
    private User getLastLoggedUser() {
        String userInfo = null;
        SyncedStore.Reader reader = GameCommunityMain.getInstance().getLoginControllor().getPrefs().read();
        try {
            String encryptedUserInfo = reader.getString("last_logged_in_user", null);
            if (encryptedUserInfo != null) {
                userInfo = DESUtils.decryptToString(DESUtils.hexStringToBytes(encryptedUserInfo));
            }
        } finally {
            reader.complete();
        }
        return Util.userFromString(userInfo);
    }

    /**
     * Runs only if isAvailableValueState accepts the login key. The key is removed in both
     * callbacks so that another attempt becomes possible once a response arrives.
     */
    private void login() {
        if (GameCommunityMain.isAvailableValueState("key_of _values_state_login", new ValueState(GameCommunityMain.getInstance().getAppID(),
                GameCommunityMain.getInstance().getAppKey(), account.getText().toString(), account.getText().toString()))) {
            // 执行登录
            Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_logining"));
            // The remember-password choice goes with the request; the null argument is passed as
            // it stands.
            GameCommunityMain.getInstance().getLoginControllor().loginByWlan(account.getText().toString(), password.getText().toString(), null, remenberPassword.isChecked(),
                    new IHttpRsp() {

                        @Override
                        public void onFailure(String message) {
                            // the answer is back: the same account may log in again
                            GameCommunityMain.mValuesState.remove("key_of _values_state_login");
                            Util.closeProgressDialog();
                            Util.showMessage(mContext, message);
                            GameCommunityMain.getInstance().getLoginControllor().setInLoginActivity(false);
                            GameCommunityMain.getInstance().getLoginControllor().setCurrentUser(null);
                        }

                        @Override
                        public void onSuccess(Object result) {
                            GameCommunityMain.mValuesState.remove("key_of _values_state_login");
                            Util.closeProgressDialog();
                            // Other activities are closed before either opening the main community
                            // screen or finishing this one, as the controller's redirect setting
                            // decides.
                            BaseActivity.exit();
                            GameCommunityMain.getInstance().getLoginControllor().setInLoginActivity(false);
                            if (GameCommunityMain.getInstance().getLoginControllor().isRedirectToMain()) {
                                mActivity.startActivity(new Intent(mContext, CommunityActivity.class));
                            } else {
                                // 对当前activity finish
                                mActivity.finish();
                            }
                            // The welcome message needs the user's name, so it is only shown when
                            // the result is a User.
                            if (result instanceof User) {
                                String message = String.format(GameCommunityMain.getRString(ResourcesUtil.getString("gc_login_success")), ((User) result).getName());
                                Util.showMessage(mContext, message);
                            }
                        }
                    });
        }
    }

    @Override
    public void fetchData() {
    }

    @Override
    public void initView() {
        // Set before the views are wired. Failure, success and release all clear it again.
        GameCommunityMain.getInstance().getLoginControllor().setInLoginActivity(true);
        account = (EditText) findViewById(ResourcesUtil.getId("gcEdtAccount"));
        password = (EditText) findViewById(ResourcesUtil.getId("gcEdtPassword"));
        remenberPassword = (CheckBox) findViewById(ResourcesUtil.getId("gcCkdRememberPwd"));

        Button btnLogin = (Button) findViewById(ResourcesUtil.getId("gcBtnLogin"));
        btnLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String account = UserLoginView.this.account.getText().toString();
                String passwd = UserLoginView.this.password.getText().toString();
                // login() runs only when verifyLoginInfo accepts the typed account and password.
                if (GameCommunityLogin.verifyLoginInfo(mContext, account, passwd)) {
                    login();
                }
            }
        });
        Button btnRegister = (Button) findViewById(ResourcesUtil.getId("gcBtnRegister"));
        btnRegister.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The viewKey extra tells CommunityChildActivity to show the registration view.
                Intent reg_intent = new Intent(mContext, CommunityChildActivity.class);
                reg_intent.putExtra("viewKey", "USER_REGISTER");
                mContext.startActivity(reg_intent);
            }
        });
        // 如果有上次登录用户的信息，则自动填写
        User u = getLastLoggedUser();
        // Without a stored user, the fields stay empty. The cursor is placed at the end of the
        // pre-filled account text.
        if (u != null) {
            account.setText(u.getAccount());
            account.setSelection(account.getText().length());
            password.setText(u.getPassword());
            remenberPassword.setChecked(u.isRememberPassword());
        }
    }

    @Override
    public void refresh() {
    }

    /**
     * Leaves the in-login state even when the screen closes without a login response.
     */
    @Override
    public void release() {
        super.release();
        GameCommunityMain.getInstance().getLoginControllor().setInLoginActivity(false);
    }

}
