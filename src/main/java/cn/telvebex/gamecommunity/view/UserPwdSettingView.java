/*
 * Validates a password-change form and submits it through CurrentUser.modifyPwd. On each save
 * click the checks run in a fixed order, and the first one that fails shows a message and ends the
 * click: all three fields filled, new password different from the stored one, no space, CR or LF,
 * length 6 to 8 characters, and a matching confirmation. Only after all checks pass does it show a
 * progress dialog and send the request. On success the in-memory password is replaced so that the
 * next check on this screen uses it.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.resource.CurrentUser;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

/**
 * 描述:修改密码View
 */
public class UserPwdSettingView extends BaseView {

    private Button mBtnSave;
    private EditText mEdtOld, mEdtNew, mEdtAffirm;
    /**
     * Held as a User but obtained from the GameCommunityMain current user. Its stored password is
     * what the "must differ" check reads.
     */
    private User mCurrentUser = GameCommunityMain.getInstance().getCurrentUser();

    public UserPwdSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void fetchData() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void initView() {
        mEdtOld = (EditText) findViewById(ResourcesUtil.getId("gcEdtOld"));
        mEdtNew = (EditText) findViewById(ResourcesUtil.getId("gcEdtNew"));
        mEdtAffirm = (EditText) findViewById(ResourcesUtil.getId("gcEdtAffirm"));
        mBtnSave = (Button) findViewById(ResourcesUtil.getId("gcBtnSavePwd"));

        mBtnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String oldPwd = mEdtOld.getText().toString();
                final String newPwd = mEdtNew.getText().toString();
                final String affirmPwd = mEdtAffirm.getText().toString();

                if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)
                        || TextUtils.isEmpty(affirmPwd)) {
                    Util.showMessage(mActivity,
                            ResourcesUtil.getString("gc_profile_password_null"));
                    return;
                }

                // The comparison uses the stored password, not the old-password field. The typed
                // old password is sent to the server unchecked.
                if (newPwd.equals(mCurrentUser.getPassword())) {
					Util.showMessage(mActivity,
							ResourcesUtil.getString("gc_profile_new_password_error"));
                    return;
                }

                if (newPwd.indexOf(' ') > -1 || newPwd.indexOf('\r') > -1
                        || newPwd.indexOf('\n') > -1) {
                    Util.showMessage(mActivity,
                            ResourcesUtil.getString("gc_login_need_avail_password"));
                    return;
                }

                // Length here counts characters, unlike the byte count used for nicknames.
                // "abc123" (6) passes and "abcdefghi" (9) is rejected.
                if (newPwd.length() < 6 || newPwd.length() > 8) {
                    Util.showMessage(mActivity,
                            ResourcesUtil.getString("gc_profile_new_password_length"));
                    return;
                } else {
                    // The confirmation is compared only after the length check passes, so a
                    // too-short mismatch reports length first.
                    if (!newPwd.equals(affirmPwd)) {
                        Util.showMessage(mActivity,
                                ResourcesUtil.getString("gc_profile_different_password"));
                        return;
                    }
                }

                Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
                CurrentUser.modifyPwd(oldPwd, newPwd, new CurrentUser.UpdateInfoCallback() {
                    @Override
                    public void onSuccess(String info) {
                        Util.closeProgressDialog();
                        // a later change on this screen compares with the new password
                        mCurrentUser.setPassword(newPwd);
                        Util.showMessage(mActivity,
                                ResourcesUtil.getString("gc_profile_update_pwd_ok"));
                    }

                    @Override
                    public void onFailure(String failure) {
                        // The failure text from the callback is shown as is, and the fields keep
                        // their contents for another attempt.
                        Util.closeProgressDialog();
                        Util.showMessage(mActivity, failure);
                    }
                });
            }
        });
    }
}
