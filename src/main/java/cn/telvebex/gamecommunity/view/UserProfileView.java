/*
 * Shows the current user's profile (name, region, level, city, province, title and experience
 * percentage), lets the user edit the nickname in place and opens a medal dialog for changing the
 * title. initData reads an optional "userTitle" extra, and initUserInfo prefers it over the stored
 * title, so the extra takes effect only if initData runs before initView. The nickname button
 * switches between edit mode and confirm mode based on its current label. On confirm the nickname
 * is validated, CurrentUser.modifyName is called, and on success both name labels and the
 * GameCommunityMain current user are updated. updateUserTitle rewrites the two title labels that
 * initView looks up.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.resource.CurrentUser;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

public class UserProfileView extends BaseView {

    private TextView mTvName;
    private TextView mTvTitle;
    private TextView mTvExperience;
    private TextView mTvUserTitle;
    private ImageView mIcon;
    private CircularProgressBar mPbExperience;
    private TextView mTvNickName;
    private TextView mTvChangeNick;
    private TextView mTvChangeTitle;
    private LayoutInflater mInflater;
    private EditText mEdtChange;
    /**
     * Taken from the GameCommunityMain singleton once, when the view is constructed, and read
     * again by each later method.
     */
    private CurrentUser mCurrentUser = GameCommunityMain.getInstance().getCurrentUser();
    /**
     * Title passed in through the intent; when it is non-empty it overrides the user's stored
     * title in both title labels.
     */
    private String mUserTitle;

    public UserProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initData(Intent intent) {
        if (intent != null) {
            mUserTitle = intent.getStringExtra("userTitle");
        }
    }

    @Override
    public void fetchData() {

    }

    @Override
    public void refresh() {

    }

    /**
     * 描述: 初始化玩家个人信息
     */
    private void initUserInfo() {
        mPbExperience = (CircularProgressBar) findViewById(ResourcesUtil.getId("gcPbExperience"));
        // The bar is initialised with the width and height declared in its layout params before
        // any progress is set.
        mPbExperience.init(mPbExperience.getLayoutParams().width, mPbExperience
                .getLayoutParams().height);
        mTvExperience = (TextView) findViewById(ResourcesUtil.getId("gcTvExperience"));
        mIcon = (ImageView) findViewById(ResourcesUtil.getId("gcIvUserIcon"));
        User.getUserIcon(mActivity, mCurrentUser, mIcon);

        mTvName = (TextView) findViewById(ResourcesUtil.getId("gcTvUserName"));
        mTvName.setText(mCurrentUser.getName());

        TextView tvUserInfo = (TextView) findViewById(ResourcesUtil.getId("gcTvUserInfo"));
        tvUserInfo.setText(mCurrentUser.getRegion());

        mTvUserTitle = (TextView) findViewById(ResourcesUtil.getId("gcTvUserTitle"));

        TextView tvLevel = (TextView) findViewById(ResourcesUtil.getId("gcTvLevel"));
        // When the level is empty the label keeps the text it was given in the layout.
        if (!TextUtils.isEmpty(mCurrentUser.getLevel())) {
            tvLevel.setText(mCurrentUser.getLevel());
        }

        mTvNickName = (TextView) findViewById(ResourcesUtil.getId("gcTvNickName"));
        mTvNickName.setText(mCurrentUser.getName());

        mTvTitle = (TextView) findViewById(ResourcesUtil.getId("gcTvUserMedal"));

        String title;
        // Title priority is the intent extra, then the stored user title, then the "no title"
        // string resource. For example, no extra and a stored title "Veteran" gives "Veteran".
        if (TextUtils.isEmpty(mUserTitle)) {
            if (TextUtils.isEmpty(mCurrentUser.getUserTitle())) {
                title = mActivity.getString(ResourcesUtil.getString("gc_profile_no_title"));
            } else {
                title = mCurrentUser.getUserTitle();
            }

        } else {
            title = mUserTitle;
        }
        mTvTitle.setText(title);
        mTvUserTitle.setText(title);

        TextView tvUserLevel = (TextView) findViewById(ResourcesUtil.getId("gcTvUserLevel"));
        tvUserLevel.setText(mCurrentUser.getLevel());

        TextView tvCity = (TextView) findViewById(ResourcesUtil.getId("gcTvUserCity"));
        tvCity.setText(mCurrentUser.getCity());

        TextView tvProvince = (TextView) findViewById(ResourcesUtil.getId("gcTvUserProvince"));
        tvProvince.setText(mCurrentUser.getProvince());

        mPbExperience.setProgress(mCurrentUser.getCurrentExp());
        mPbExperience.setMax(mCurrentUser.getLevelExp());
        // The guard prevents division by zero when the level's experience is 0. Integer division
        // truncates, so progress 45 of max 200 gives 4500 / 200 = 22, shown as "22%". With max 0
        // the experience text stays as in the layout.
        if (mPbExperience.getMax() > 0) {
            int percent = mPbExperience.getProgress() * 100 /
                    mPbExperience.getMax();
            mTvExperience.setText(String.valueOf(percent) + "%");
        }
    }

    @Override
    public void initView() {
        // 加载玩家个人信息
        initUserInfo();

        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 控制昵称更改按钮

        mEdtChange = (EditText) findViewById(ResourcesUtil.getId("gcEdtNickName"));

        mTvChangeNick = (TextView) findViewById(ResourcesUtil.getId("gcTvChangeNick"));
        mTvChangeNick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is chosen by comparing the button text with the "change" string, so
                // both setText calls below must keep using these exact resources.
                if (mTvChangeNick.getText().toString().equals(mActivity.getString(ResourcesUtil.getString("gc_profile_change")))) {
                    mTvNickName.setVisibility(View.GONE);
                    mEdtChange.setVisibility(View.VISIBLE);
                    mEdtChange.setText("");
                    mEdtChange.setHint(ResourcesUtil.getString("gc_profile_new_nick"));
                    mEdtChange.requestFocus();
                    mTvChangeNick.setText(ResourcesUtil.getString("gc_profile_affirm"));
                } else {
                    // Confirm branch: display mode is restored before validation, so a rejected
                    // nickname leaves the old name showing. An empty entry simply resets the label
                    // to the current name.
                    final String newNick = mEdtChange.getEditableText().toString();
                    mTvNickName.setVisibility(View.VISIBLE);
                    mEdtChange.setVisibility(View.GONE);
                    mTvChangeNick.setText(ResourcesUtil.getString("gc_profile_change"));

                    if (TextUtils.isEmpty(newNick)) {
                        mTvNickName.setText(mCurrentUser.getName());
                    } else if (newNick.indexOf(' ') > -1 || newNick.indexOf('\r') > -1
                            || newNick.indexOf('\n') > -1) {
                        Util.showMessage(
                                mActivity,
                                ResourcesUtil.getString("gc_friend_nickname_have_special_char"));
                    } else {
                        // Length is counted in bytes of the platform default charset (UTF-8 on
                        // Android) and must be 4 to 16. "abc" (3) is rejected and "player01" (8)
                        // passes. A Chinese character counts as 3 bytes, so two pass (6) but six
                        // fail (18).
                        byte nicks[] = newNick.getBytes();
                        if (nicks.length < 4 || nicks.length > 16) {
                            Util.showMessage(mActivity, ResourcesUtil.getString("gc_friend_modify_nick_name_error"));
                        } else {
                            // The progress dialog is closed in both callbacks, whichever way the
                            // request ends.
                            Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
                            CurrentUser.modifyName(newNick, new CurrentUser.UpdateInfoCallback() {
                                @Override
                                public void onSuccess(String info) {
                                    Util.closeProgressDialog();
                                    mTvNickName.setText(newNick);
                                    mTvName.setText(newNick);
                                    Util.showMessage(mActivity, ResourcesUtil
                                            .getString("gc_friend_nickname_modified_ok"));
                                    // 保持GameCommunityMain实例的对象值一致
                                    GameCommunityMain.getInstance().getCurrentUser()
                                            .setName(newNick);
                                }

                                @Override
                                public void onFailure(String failure) {
                                    Util.closeProgressDialog();
                                    Util.showMessage(mActivity, failure);
                                }
                            });
                        }
                    }
                }
            }
        });

        mTvChangeTitle = (TextView) findViewById(ResourcesUtil.getId("gcTvChangeTitle"));
        mTvChangeTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new MedalView is inflated without a parent on every click. It gets the
                // activity before initView and is shown as a dialog over that activity.
                MedalView medalView = (MedalView) mInflater.inflate(
                        ResourcesUtil.getLayout("gc_view_medal"),
                        null);
                medalView.setActivity(mActivity);
                medalView.initView(true);
                medalView.showAsDialog(mActivity);
            }
        });
    }

    /**
     * Needs initView to have run, because both title fields are assigned there.
     */
    public void updateUserTitle(String title) {
        mTvTitle.setText(title);
        mTvUserTitle.setText(title);
    }
}
