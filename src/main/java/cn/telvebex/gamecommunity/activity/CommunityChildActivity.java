/*
 * Hosts one of many community screens inside a single activity, picking the screen from the
 * "viewKey" extra of the launching intent. onCreate stores the intent and key, then initControl
 * asks getMainContentView to map the key to a layout name and a title, build the view through
 * getBaseView and add it to the gcLnlMainContent container. The view that was built is kept in
 * mCurrentView, so result delivery, the landscape re-layout and release all reach that same
 * instance. For a key no branch matches, getMainContentView returns null and sets no title.
 */
package cn.telvebex.gamecommunity.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.view.BaseView;
import cn.telvebex.gamecommunity.view.MessageSessionListView;
import cn.telvebex.gamecommunity.view.ScoreView;

public class CommunityChildActivity extends BaseActivity {

	/**
	 * Container for the screen. It is looked up again after each landscape reset.
	 */
	private LinearLayout mLnlMainContent;
	/**
	 * Key of the screen being shown. onCreate sets it from the launching intent, and
	 * onActivityResult replaces it with the "viewKey" extra of a result.
	 */
	private String mCurrentViewKey;
	private LayoutInflater mInflater;
	/**
	 * The launching intent. Every screen reads its own extras from it, both through initData in
	 * getBaseView and in the per-key branches of getMainContentView.
	 */
	private Intent mIntent;
	/**
	 * Screen currently shown. It is only assigned in getMainContentView, after a key matched.
	 */
	public BaseView mCurrentView;

	/**
	 * Inflates a layout by name and wires it in a fixed order: activity, then data from the
	 * launching intent, then its controls, then the title, so initView can fill controls from the
	 * extras. The layout is inflated with no parent, so getMainContentView sets its layout params
	 * afterwards.
	 */
	private BaseView getBaseView(String viewName, String title) {
		BaseView baseView = (BaseView) mInflater.inflate(ResourcesUtil.getLayout(viewName), null);
		baseView.setActivity(this);
		baseView.initData(mIntent);
		baseView.initView();
		baseView.setTitleText(title);
		return baseView;
	}

	/**
	 * Each branch chooses a layout and a title. The title is a string resource, a resource
	 * formatted with an intent extra, or an extra used as is (master_type_name, categoryTitle).
	 */
	private View getMainContentView(String viewKey) {
		BaseView baseView = null;
		if ("ACHIEVEMENT_OF_USER".equals(viewKey)) {
			// The "userName" extra fills the format placeholder of the title resource. If that
			// extra is absent, String.format writes "null" into the title.
			baseView = getBaseView("gc_view_achievement_of_user", String.format(getString(ResourcesUtil
					.getString("gc_achievement_title_of_user")), mIntent.getStringExtra("userName")));
		}
		else if ("ACHIEVEMENT_OF_PLAYER".equals(viewKey)) {
			baseView = getBaseView("gc_view_achievement_player",
					getString(ResourcesUtil.getString("gc_achievement_title_player")));
		}
		else if ("CHALLENGE_CREATE_ARENA".equals(viewKey)) {
			baseView = getBaseView("gc_view_challenge_create_arena",
					getString(ResourcesUtil.getString("gc_challenge_pk_my_arena")));
		}
		else if ("CHALLENGE_SITUATION".equals(viewKey)) {
			// 赛事战况界面
			int type = mIntent.getIntExtra("challengeType", 5);
			// A challengeType of 1 gives the one-versus-many title. Any other value gives the
			// arena title, including the default 5 used when the extra is absent.
			String title = type == 1 ? getString(ResourcesUtil
					.getString("gc_challenge_title_1vn")) : getString(ResourcesUtil.getString("gc_challenge_title_arena"));
			baseView = getBaseView("gc_view_challenge_situation", title);
		}
		else if ("SEARCH_USER".equals(viewKey)) {
			baseView = getBaseView("gc_view_user_select",
					getString(ResourcesUtil.getString("gc_friend_title_search_player")));
		}
		else if ("LEADERBOARD_SCORE".equals(viewKey)) {
			baseView = getBaseView("gc_view_score",
					getString(ResourcesUtil.getString("gc_leaderboard_title_score")));
			// The cast holds only while the root of gc_view_score is a ScoreView. This second
			// initView takes the leaderboard type (default 0) and id, after the plain initView
			// already run in getBaseView.
			ScoreView scoreView = (ScoreView) baseView;
			int type = mIntent.getIntExtra("leaderboard_type", 0);
			String leaderboardId = mIntent.getStringExtra("leaderboard_id");
			scoreView.initView(type, leaderboardId);
		}
		else if ("TOPIC_RELEASE".equals(viewKey)) {
			// 话题发布界面
			baseView = getBaseView("gc_view_topical_release",
					getString(ResourcesUtil.getString("gc_new_topic")));
		}
		else if ("TOPIC_REPLY_LIST".equals(viewKey)) {
			// 话题回复界面
			baseView = getBaseView("gc_view_topical_list",
					getString(ResourcesUtil.getString("gc_topical_reply_list")));
		}
		else if ("REPLY_COMMENT".equals(viewKey)) {
			// 回复评论回复界面
			String replyWho = String.format(getString(ResourcesUtil.getString("gc_reply_who")),
					mIntent.getStringExtra("userName"));
			baseView = getBaseView("gc_view_reply_comment", replyWho);
		}
		else if ("SHARE_CREATE".equals(viewKey)) {
			// 分享界面
			baseView = getBaseView("gc_view_share_create",
					getString(ResourcesUtil.getString("gc_share_title")));
		}
		else if ("USER_HOME".equals(viewKey)) {
			// 用户个人资料界面
			String title = String.format(getString(ResourcesUtil.getString("gc_friend_title_home")),
					mIntent.getStringExtra("userName"));
			baseView = getBaseView("gc_view_user_home", title);
		}
		else if ("GAME_HOME".equals(viewKey)) {
			// 游戏首页
			baseView = getBaseView("gc_view_game_home",
					getString(ResourcesUtil.getString("gc_game_title_home")));
		}
		else if ("MESSAGE_SEND".equals(viewKey)) {
			// 消息发送界面
			baseView = getBaseView("gc_view_message_send",
					getString(ResourcesUtil.getString("gc_message_title_create")));
		}
		else if ("MESSAGE_SESSION".equals(viewKey)) {
			// 消息会话界面
			String title = String.format(getString(ResourcesUtil.getString("gc_message_session")),
					mIntent.getStringExtra("messageFrom"));
			baseView = getBaseView("gc_view_message_session_list", title);
			// Same pattern for the session list. The id is read from "messagefromId" (lower-case
			// f), while the title above uses "messageFrom".
			MessageSessionListView sessionView = (MessageSessionListView) baseView;
			String messagefromId = mIntent.getStringExtra("messagefromId");
			sessionView.initView(messagefromId);
		}
		else if ("SEARCH_USER_CONDITION".equals(viewKey)) {
			// 搜索用户
			baseView = getBaseView("gc_view_user_search_condition",
					getString(ResourcesUtil.getString("gc_friend_title_search")));
		}
		else if ("SEARCH_USER_FOR_MESSAGE".equals(viewKey)) {
			// 用户获取界面
			baseView = getBaseView("gc_view_message_user_select",
					getString(ResourcesUtil.getString("gc_message_receiver")));
		}
		else if ("SEARCH_USER_RESULT".equals(viewKey)) {
			// 用户列表界面
			baseView = getBaseView("gc_view_user_search_result",
					getString(ResourcesUtil.getString("gc_friend_title_search_result")));
		}
		else if ("SEARCH_USER_SHARE".equals(viewKey)) {
			// 短信分享
			baseView = getBaseView("gc_view_user_sms_share", getString(ResourcesUtil
					.getString("gc_share_contacts")));
		}
		else if ("MASTER_LIST".equals(viewKey)) {
			// 用户列表
			baseView = getBaseView("gc_view_master_list", mIntent.getStringExtra("master_type_name"));
		}
		else if ("MEDAL_PLAYER".equals(viewKey)) {
			// 奖牌列表
			baseView = getBaseView("gc_view_medal_player",
					getString(ResourcesUtil.getString("gc_medal_title_player")));
		}
		else if ("USER_PASSWORD_SETTING".equals(viewKey)) {
			// 密码修改
			baseView = getBaseView("gc_view_profile_change_password",
					mIntent.getStringExtra("categoryTitle"));
		}
		else if ("USER_PROFILE".equals(viewKey)) {
			// 个人信息编辑界面
			baseView = getBaseView("gc_view_profile_basicinfo", mIntent.getStringExtra("categoryTitle"));
		}
		else if ("CONFIG_LIST".equals(viewKey)) {
			// 个人设置
			baseView = getBaseView("gc_view_profile_personal_setting", mIntent.getStringExtra("categoryTitle"));
		}
		else if ("SYSTEM_HELP".equals(viewKey)) {
			// 系统帮助
			baseView = getBaseView("gc_view_system_help",
					getString(ResourcesUtil.getString("gc_help")));
		}
		else if ("GAME_NESTING".equals(viewKey)) {
			// 推荐游戏列表
			baseView = getBaseView("gc_view_game_nested",
					getString(ResourcesUtil.getString("gc_recommend_game")));
		}
		else if ("USER_REGISTER".equals(viewKey)) {
			// 用户注册
			baseView = getBaseView("gc_view_register",
					getString(ResourcesUtil.getString("gc_register_find_pwd")));
		}
		else if ("USER_LOGIN".equals(viewKey)) {
			// 用户登录
			baseView = getBaseView("gc_view_login", null);
		}
		
		// Only a matched key reaches this point. MATCH_PARENT makes the screen fill the container,
		// because it was inflated without a parent. The title is read back from the view, so the
		// login screen passes its null title, and the second initTitle argument is 3 for login and
		// 2 for every other key.
		if (baseView != null) {
			baseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			initTitle(baseView.getTitleText(), "USER_LOGIN".equals(viewKey) ? 3 : 2);
			this.mCurrentViewKey = viewKey;
			this.mCurrentView = baseView;
		}
		return baseView;
	}

	private void initControl() {
		// Must run after setContentView in onCreate, because it looks the container up in that
		// layout.
		mLnlMainContent = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlMainContent"));
		mLnlMainContent.addView(getMainContentView(mCurrentViewKey));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that are not RESULT_OK and carry data are handled. For example,
		// RESULT_CANCELED with data switches the key and is forwarded to the current view, while
		// RESULT_OK is ignored.
		if (resultCode != Activity.RESULT_OK && data != null) {
			mCurrentViewKey = data.getStringExtra("viewKey");
			if (mCurrentView != null) {
				mCurrentView.onViewResult(resultCode, data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourcesUtil.getLayout("gc_activity_community_child"));
		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIntent = getIntent();
		// Without an intent the key stays null and initControl matches no branch.
		if (mIntent != null) {
			mCurrentViewKey = mIntent.getStringExtra("viewKey");
		}
		// Runs last, because it needs both mInflater and mIntent set.
		initControl();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUIResetedWhenLandscape() {
		super.onUIResetedWhenLandscape();
		// The old container is emptied first so mCurrentView loses its parent, since addView of a
		// child that still has a parent throws IllegalStateException. The same instance is then
		// re-added, so its state is kept and not inflated anew.
		mLnlMainContent.removeAllViews();
		mLnlMainContent = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlMainContent"));
		if (mCurrentView != null) {
			mLnlMainContent.addView(mCurrentView);
		}
	}

	@Override
	protected void onUIResetedWhenPortrait() {
		// Portrait reset only runs the base class and does not re-add the current view.
		super.onUIResetedWhenPortrait();
	}

	@Override
	protected void release() {
		super.release();
		// After the base class releases, the screen being shown releases its own resources.
		mCurrentView.release();
	}

}
