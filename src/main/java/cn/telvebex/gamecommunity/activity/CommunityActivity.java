/*
 * Runs a three-screen home inside a FlipLayout: screen 0 is interaction, 1 is the personal centre
 * and 2 is games, and each screen's LinearLayout holds one BaseView inflated on demand from a menu
 * key. Views are cached in the static sStateView map by menu key, and mCurrentViewKey records
 * which key each screen index shows. changeView, changeRootView, onResume, onActivityResult and
 * fetchData all resolve the current view through these two maps. The bottom menu bar sends clicks
 * to popupWindow, which reloads the popup grid's modules from DBHelper and shows the popup on
 * alternate clicks. onCreate must set mInflater and build the controls and popup before its first
 * changeView call. A Timer polls advertisements, and onResume resubmits locally stored game data
 * on a worker thread.
 */
package cn.telvebex.gamecommunity.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.telvebex.gamecommunity.adapter.PopupGridViewAdapter;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Challenge;
import cn.telvebex.gamecommunity.resource.LeaderboardCategory;
import cn.telvebex.gamecommunity.resource.PendingData;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;
import cn.telvebex.gamecommunity.view.AdvertisementView;
import cn.telvebex.gamecommunity.view.BaseView;
import cn.telvebex.gamecommunity.view.ChallengeView;
import cn.telvebex.gamecommunity.view.FlipLayout;
import cn.telvebex.gamecommunity.view.FuncMenuView;
import cn.telvebex.gamecommunity.view.GameListView;
import cn.telvebex.gamecommunity.view.LeaderboardView;
import cn.telvebex.gamecommunity.view.MessageView;
import cn.telvebex.gamecommunity.view.ScoreView;
import cn.telvebex.gamecommunity.view.ShareCategoryView;
import cn.telvebex.gamecommunity.view.UserFriendView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 开发包核心首页
 */
public class CommunityActivity extends BaseActivity {

	/**
	 * Read from the "tabPageIndex" intent extra, defaulting to 0, and handed to MessageView,
	 * UserFriendView and ChallengeView before their initView runs.
	 */
	private int mTabIndex;
	/**
	 * Static, so cached views outlive this activity instance; it holds at most one view per menu
	 * key and is emptied only by release().
	 */
	public static HashMap<String, BaseView> sStateView = new HashMap<String, BaseView>();

	/**
	 * Counts consecutive clicks on the same menu button; an odd count shows the popup. It is reset
	 * when the popup is dismissed by changeView, the back or menu key, or a landscape reset, and
	 * by some touches in dispatchTouchEvent.
	 */
	private int mButtonClickCount = 0;

	/**
	 * Holds two meanings: in popupWindow it is the last menu button clicked, and in changeView it
	 * is the screen shown before the switch.
	 */
	private int mLastScreen = 0;// 上一次界面ID
	/**
	 * Updated both by the fling listener and by changeView, and used as the key into
	 * mCurrentViewKey.
	 */
	private int mCurrentScreen = 0;// 当前界面ID

	private FuncMenuView mMenuBarView;
	private PopupWindow mPopupWindow;
	private PopupGridViewAdapter mAdapter;// 弹出窗口显示内容的适配器
	/**
	 * Replaced by changePopupView and by the game case of changeRootView, so it always reflects
	 * the most recent DBHelper query.
	 */
	private List<cn.telvebex.gamecommunity.resource.Module> mModules;// 弹出窗口显示的数据源

	private LinearLayout mMainContentInteraction;// 互动界面容器
	private LinearLayout mMainContentUser;// 个人中心界面容器
	private LinearLayout mMainContentGame;// 游戏界面容器
	private LayoutInflater mInflater;

	private FlipLayout mFliperLayout;// 界面切换部件
	private LinearLayout mBottomLayout;// 底部容器

	/**
	 * Overridden in onCreate by the "DefaultFunctionKey" extra; a null or empty extra falls back
	 * to "USERDYNAMIC".
	 */
	private String mDefaultFunctionKey = "USERDYNAMIC";// 默认显示界面标识

	// 存放各个界面的标识，其中0为互动，1为个人中心，2为游戏
	private Map<Integer, String> mCurrentViewKey = new HashMap<Integer, String>();
	// 定时处理广告界面
	private Timer mTimerFetchAd;
	/**
	 * Set to null in onDestroy; the ad timer task checks it before each poll.
	 */
	private AdvertisementView mViewAd;

	/**
	 * Filled once by getLeaderboardCategory; while it is non-empty, later leaderboard requests
	 * skip the network call.
	 */
	private List<LeaderboardCategory> mCategories = new ArrayList<LeaderboardCategory>();

	/**
	 * Runs in onCreate and again in onUIResetedWhenLandscape; each call inflates a fresh menu bar
	 * and appends it to mBottomLayout. mInflater must already be set.
	 */
	private void initControl() {
		// 获取各界面容器并加载底部菜单栏
		mMainContentInteraction = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlMainInteraction"));
		mMainContentUser = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlMainPersonal"));
		mMainContentGame = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlMainGame"));

		mFliperLayout = (FlipLayout) findViewById(ResourcesUtil.getId("gcFlipLayoutMain"));
		mFliperLayout.setOnFlingChangedListener(new FlipLayout.OnFlingChangedListener() {

			@Override
			public void onFlingChanged(View view, int screen) {
				// Records the new screen first, then highlights its menu button and fills the
				// screen's container if it is still empty.
				mCurrentScreen = screen;
				mMenuBarView.changeBackground(screen);
				// 检查子界面是否存在
				changeRootView(screen);
			}
		});

		// Inflated without a parent, so layout params are set by hand before it is added to the
		// bottom container.
		mMenuBarView = (FuncMenuView) mInflater.inflate(ResourcesUtil.getLayout("gc_view_func_menu"), null);
		mMenuBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mMenuBarView.initView();
		mMenuBarView.setFlipLayout(mFliperLayout);
		mMenuBarView.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only what == 0 (a menu button click, with the button index in arg1) is handled;
				// other message codes are ignored.
				int action = msg.what;
				// 菜单按钮被点击
				if (action == 0) {
					popupWindow(msg.arg1);
				}

			}
		});
		mBottomLayout = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlFuncMenu"));
		mBottomLayout.addView(mMenuBarView);
	}

	/**
	 * The dismiss listener uses mMenuBarView, so this must run after initControl.
	 */
	private void initPopup() {
		View view = mInflater.inflate(ResourcesUtil.getLayout("gc_popup_menu"), null);
		GridView gv_popup = (GridView) view.findViewById(ResourcesUtil.getId("gcGvMenus"));
		mAdapter = new PopupGridViewAdapter(this);
		mAdapter.setItems(mModules);
		mAdapter.setActivity(this);
		gv_popup.setAdapter(mAdapter);

		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setOutsideTouchable(true);
		// Overrides the focusable flag passed to the constructor, so the popup takes no key focus
		// and BACK or MENU still reaches onKeyDown, which dismisses it.
		mPopupWindow.setFocusable(false);
		mPopupWindow.setClippingEnabled(false);

		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Returning false lets every touch continue to the popup's normal handling.
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// After a dismiss, the highlight goes back to the current screen's button rather
				// than the button that opened the popup.
				mMenuBarView.changeBackground(mCurrentScreen);
			}
		});
		// The bottom offset equals the menu bar height, so the popup sits directly above the bar.
		mPopupWindowTop = getResources().getDimensionPixelSize(ResourcesUtil.getDimen("gc_bottom_menu_bar_view_height"));
	}

	private int mPopupWindowTop = 0;

	/**
	 * Example: clicking button 1 after button 0 resets the count to 0 and then raises it to 1, so
	 * the popup shows; clicking 1 again makes it 2 and nothing is shown; a third click makes it 3
	 * and it shows again. Modules are reloaded on every click, even ones that do not show the
	 * popup.
	 */
	private void popupWindow(int menuIndex) {

		changePopupView(menuIndex);
		// 重新点击了其他按钮，点击次数改为0
		if (mLastScreen != menuIndex) {
			mButtonClickCount = 0;
		}
		// 奇数次点击时弹出菜单
		if ((++mButtonClickCount) % 2 == 1) {

			// 弹出显示窗口在底部菜单栏上面
			mPopupWindow.showAtLocation(mMenuBarView,
			Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, /* 根据底部菜单的高度设置边距 */
			0, mPopupWindowTop);
			// 改变底部菜单的背景色
			mMenuBarView.changeBackground(menuIndex);
		}

		// Stored so the next click can tell whether the same button was pressed again.
		mLastScreen = menuIndex;
	}

	// 切换到指定屏时，确保该屏已有界面并更新标题
	private void changeRootView(int menuIndex) {
		// An empty container gets its default view and its key is recorded; otherwise the title is
		// restored from the cached view under the recorded key.
		switch (menuIndex) {
		case 0:
			if (mMainContentInteraction.getChildCount() == 0) {
				mCurrentViewKey.put(menuIndex, "USERDYNAMIC");
				mMainContentInteraction.addView(getMainContentView("USERDYNAMIC"));
			} else {
				BaseView baseView = sStateView.get(mCurrentViewKey.get(menuIndex));
				setTitleText(baseView.getTitleText());
			}
			break;
		case 1:
			if (mMainContentUser.getChildCount() == 0) {
				mCurrentViewKey.put(menuIndex, "FRIEND");
				mMainContentUser.addView(getMainContentView("FRIEND"));
			} else {
				BaseView baseView = sStateView.get(mCurrentViewKey.get(menuIndex));
				setTitleText(baseView.getTitleText());
			}
			break;
		case 2:
			if (mMainContentGame.getChildCount() == 0) {
				// For the game screen, the first STROLL module with showOrder at most 1 becomes
				// the default. If no module qualifies, the container stays empty and no key is
				// recorded. This also replaces mModules without notifying the popup adapter.
				mModules = DBHelper.getHelper(this).getModules("STROLL");
				for (cn.telvebex.gamecommunity.resource.Module module : mModules) {
					if (module.getShowOrder() <= 1) {
						mCurrentViewKey.put(menuIndex, module.getKey());
						mMainContentGame.addView(getMainContentView(module.getKey()));
						break;
					}
				}
			} else {
				BaseView baseView = sStateView.get(mCurrentViewKey.get(menuIndex));
				setTitleText(baseView.getTitleText());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 根据菜单标识，动态获取布局，并初始化控件和数据
	 * 
	 * @param menuKey
	 */
	private View getMainContentView(String menuKey) {

		// Stays null for any key not listed below, in which case nothing is cached.
		BaseView baseView = null;
		if ("USERDYNAMIC".equals(menuKey))// 动态消息
		{
			baseView = getBaseView("gc_view_dynamic", "gc_title_itr_dynamic");
		} else if ("GAMECIRCLE".equals(menuKey))// 圈子话题
		{
			baseView = getBaseView("gc_view_topic", "gc_title_itr_topic");
		} else if ("ACHIEVEMENT".equals(menuKey))// 游戏成就
		{
			baseView = getBaseView("gc_view_achievement", "gc_title_itr_achievement");
		} else if ("CHALLENGER".equals(menuKey))// 游戏挑战
		{
			baseView = getBaseView("gc_view_challenge", "gc_title_itr_challenge");
		} else if ("LEADERBOARD_CATEGORY".equals(menuKey))// 排行榜
		{
			// Receives the same list that getLeaderboardCategory filled before switching here.
			baseView = getBaseView("gc_view_leaderboard", "gc_title_itr_leaderboard");
			((LeaderboardView) baseView).initView(getCategories());
		} else if ("LEADERBOARD_SCORE".equals(menuKey))// 分数排行榜
		{
			baseView = getBaseView("gc_view_score", "gc_title_itr_leaderboard");
			((ScoreView) baseView).initView(0, "0");
		} else if ("MESSAGE".equals(menuKey))// 消息界面
		{
			baseView = getBaseView("gc_view_message", "gc_title_user_message");
		} else if ("USERGAME".equals(menuKey))// 我的游戏
		{
			baseView = getBaseView("gc_view_user_game", "gc_title_user_game");
		} else if ("FRIEND".equals(menuKey))// 我的粉丝界面
		{
			baseView = getBaseView("gc_view_user_friend", "gc_title_user_friend");
		} else if ("GAMEMASTER".equals(menuKey))// 游戏大神
		{
			baseView = getBaseView("gc_view_master", "gc_title_user_master");
		} else if ("USERMEDAL".equals(menuKey))// 成就荣誉
		{
			baseView = getBaseView("gc_view_medal", "gc_title_user_medal");
		} else if ("USERACCOUNT".equals(menuKey))// 个人账户、资料设置界面
		{
			baseView = getBaseView("gc_view_profile", "gc_title_user_profile");
		} else if ("GAMEBRAND".equals(menuKey))// 游戏大作
		{
			// The game-list keys share one layout and differ only in the integer passed to
			// initView and in the title resource.
			baseView = getBaseView("gc_view_game_list", "gc_title_game_brand");
			((GameListView) baseView).initView(4);
		} else if ("FRIENDGAME".equals(menuKey))// 好友游戏
		{
			baseView = getBaseView("gc_view_game_list", "gc_title_game_friend");
			((GameListView) baseView).initView(2);
		} else if ("GUESSUSERLOVE".equals(menuKey))// 猜你喜欢
		{
			baseView = getBaseView("gc_view_game_list", "gc_title_game_guess");
			((GameListView) baseView).initView(6);
		} else if ("USERLOVE".equals(menuKey))// 热门游戏
		{
			baseView = getBaseView("gc_view_game_list", "gc_title_game_lovest");
			((GameListView) baseView).initView(3);
		} else if ("NEWGAME".equals(menuKey))// 最新游戏
		{
			baseView = getBaseView("gc_view_game_list", "gc_title_game_newest");
			((GameListView) baseView).initView(5);
		} else if ("GAMERECOMMEND".equals(menuKey))// 精品游戏
		{
			baseView = getBaseView("gc_view_game_list", "gc_title_game_typical");
			((GameListView) baseView).initView(7);
		}

		// Caches the view under its key, replacing any earlier entry, and makes its title the
		// activity title.
		if (baseView != null) {
			baseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			setTitleText(baseView.getTitleText());
			sStateView.put(menuKey, baseView);
		}
		return baseView;
	}

	/**
	 * 获取BaseView
	 * 
	 * @param viewName
	 * @param titleName
	 */
	private BaseView getBaseView(String viewName, String titleName) {
		// The tab index is set before initView so those three view types can read it while
		// initialising; the title is looked up by resource name.
		BaseView baseView = (BaseView) mInflater.inflate(ResourcesUtil.getLayout(viewName), null);
		baseView.setActivity(this);
		if (baseView instanceof MessageView) {
			((MessageView) baseView).setTabIndex(mTabIndex);
		}
		if (baseView instanceof UserFriendView) {
			((UserFriendView) baseView).setTabIndex(mTabIndex);
		}
		if (baseView instanceof ChallengeView) {
			((ChallengeView) baseView).setTabIndex(mTabIndex);
		}
		baseView.initView();
		baseView.setTitleText(getString(ResourcesUtil.getString(titleName)));
		return baseView;
	}

	/**
	 * 系统加载和初始化广告界面
	 */
	public void initADView() {
		// Because the root is null, the attach flag has no effect and the view is returned
		// unattached, so it is added to the container by hand.
		mViewAd = (AdvertisementView) mInflater.inflate(ResourcesUtil.getLayout("gc_view_advertisement"), null, true);
		mTimerFetchAd = new Timer();
		mViewAd.initView();
		View parent = findViewById(ResourcesUtil.getId("gcLnlAdvertisement"));
		((LinearLayout) parent).addView(mViewAd);

		// The first fetch runs 3000 ms after scheduling and then every 120000 ms (two minutes), on
		// the Timer's own background thread.
		mTimerFetchAd.schedule(new TimerTask() {
			@Override
			public void run() {
				// read once: onDestroy empties the field on the UI thread
				AdvertisementView viewAd = mViewAd;
				if (viewAd != null) {
					viewAd.getAdvertisementList();
				}
			}
		}, 3000, 120000);
	}

	/**
	 * 根据菜单索引切换弹出框中的功能模块
	 * 
	 * @param index
	 */
	private void changePopupView(int index) {
		// Indexes 0, 1 and 2 map to the INTERACTION, USERHOME and STROLL module groups; any other
		// index returns without touching the adapter.
		if (index == 0) {
			mModules = DBHelper.getHelper(this).getModules("INTERACTION");
		} else if (index == 1) {
			mModules = DBHelper.getHelper(this).getModules("USERHOME");
		} else if (index == 2) {
			mModules = DBHelper.getHelper(this).getModules("STROLL");
		} else {
			return;
		}

		// 改变弹出框中的功能模块
		mAdapter.setItems(mModules);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 轻触分发，在轻触滑动界面之后清掉重置菜单点击次数
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The width is split into three equal columns. Example: with a width of 720 each column is
		// 240, so an X of 100 passes through untouched, while an X of exactly 240 lies in no
		// column and resets the click count.
		final int comCount = 3;
		final int size = mScreenWidth / comCount;
		for (int i = 0; i < comCount; i++) {
			if (ev.getX() > (i * size) && ev.getX() < ((i + 1) * size)) {
				// menu被点击，直接继续往下传递
				return super.dispatchTouchEvent(ev);
			}
		}
		// 点击到屏幕上，重置菜单点击次数
		mButtonClickCount = 0;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result codes 10, 5 and 2 refresh the current screen's cached view; the request code
		// is not checked.
		if(resultCode==10||
				resultCode==5||
				resultCode==2){
			String mCurrentViewKeyString = mCurrentViewKey.get(mCurrentScreen);
			if (sStateView.get(mCurrentViewKeyString) != null) {
				sStateView.get(mCurrentViewKeyString).refresh();
			}
		}
		
	}

	/**
	 * 核心首页入口
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourcesUtil.getLayout("gc_activity_community_main"));
		// mInflater must be set before initControl, initPopup and initADView, which all inflate
		// layouts.
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initTitle(null, 1);

		if (getIntent() != null) {
			mDefaultFunctionKey = getIntent().getStringExtra("DefaultFunctionKey");
			mDefaultFunctionKey = TextUtils.isEmpty(mDefaultFunctionKey) ? "USERDYNAMIC" : mDefaultFunctionKey;
			mTabIndex = getIntent().getIntExtra("tabPageIndex", 0);
		}

		// The order matters: changeView needs the popup and the containers, and initPopup needs
		// the menu bar.
		initControl();
		initPopup();
		initADView();

		changeView(mDefaultFunctionKey);
	}

	/**
	 * 切换到指定的功能界面
	 * 
	 * @param key
	 */
	public void changeView(String key) {
		// Dismissing here also resets the click count, so the next menu click shows the popup
		// again.
		if (mPopupWindow.isShowing()) {// 切换界面的时候隐藏弹出菜单
			mPopupWindow.dismiss();
			mButtonClickCount = 0;
		}
		// The share dialog is shown without changing screens, caches or keys.
		if ("GAMESHARE".equals(key)) {
			// 弹出游戏圈分享
			ShareCategoryView shareCategeryView = new ShareCategoryView(this);
			shareCategeryView.initView();
			shareCategeryView.initData(getCurrentGameId());
			shareCategeryView.showAsDialog(this);

		} else if ("LEADERBOARD".equals(key)) {
			// Re-enters changeView with LEADERBOARD_CATEGORY or LEADERBOARD_SCORE, immediately or
			// after the network callback.
			getLeaderboardCategory();
		} else {
			// The parent module decides the target screen; a null parent places the view on the
			// interaction screen.
			cn.telvebex.gamecommunity.resource.Module module = DBHelper.getHelper(this).getParentModule(key);
			BaseView baseView = null;
			// 检测当前菜单Key是否缓存着界面，有则刷新
			BaseView mStateView = sStateView.get(key);
			if (mStateView == null) {
				baseView = (BaseView) getMainContentView(key);
			} else {
				mStateView.refresh();
				baseView = mStateView;
			}
			// 设置当前标题
			setTitleText(baseView.getTitleText());

			// Saved before mCurrentScreen changes so the flip and release checks below can compare
			// the old and new screens.
			mLastScreen = mCurrentScreen;

			// 检查是哪个父类界面
			if (module == null || "INTERACTION".equals(module.getKey())) {
				mCurrentScreen = 0;
				// Each container is cleared before adding, so it holds only the newly selected
				// view.
				mMainContentInteraction.removeAllViews();
				mMainContentInteraction.addView(baseView);
			} else if ("USERHOME".equals(module.getKey())) {
				mCurrentScreen = 1;
				mMainContentUser.removeAllViews();
				mMainContentUser.addView(baseView);
			} else {
				mCurrentScreen = 2;
				mMainContentGame.removeAllViews();
				mMainContentGame.addView(baseView);
			}
			// 父界面变化时滑动到对应屏
			if (mLastScreen != mCurrentScreen) {
				mCurrentViewKey.put(mCurrentScreen, key);
				mFliperLayout.setToScreen(mCurrentScreen);

			} else {
				mCurrentViewKey.put(mCurrentScreen, key);
			}
			BaseView last_stateView = sStateView.get(mCurrentViewKey.get(mLastScreen));
			// 释放上个界面的数据
			if (last_stateView != null && !"GAMESHARE".equals(key) && mLastScreen == mCurrentScreen
					&& !key.equals(mCurrentViewKey.get(mLastScreen))) {
				last_stateView.release();
			}
		}
	}

	/**
	 * 获取排行榜类别
	 */
	private void getLeaderboardCategory() {
		// Categories cached from an earlier call go straight to the category view.
		if (!getCategories().isEmpty()) {
			changeView("LEADERBOARD_CATEGORY");
			return;
		}
		// The progress dialog is closed in both the success and the failure callbacks.
		Util.showProgressDialog(this);
		LeaderboardCategory.getLeaderboards(new LeaderboardCategory.LeaderboardCallback() {

			@Override
			public void onSuccess(List<LeaderboardCategory> categories) {
				Util.closeProgressDialog();
				// 没有类别时直接显示分数排行榜
				if (categories == null || categories.isEmpty()) {
					changeView("LEADERBOARD_SCORE");
				} else {
					// Appended to the list LeaderboardView reads in getMainContentView.
					getCategories().addAll(categories);
					changeView("LEADERBOARD_CATEGORY");
				}
			}

			@Override
			public void onFailure(String message) {
				Util.closeProgressDialog();
				Util.showMessage(CommunityActivity.this, message);
			}
		});
	}

	/**
	 * 切换到指定界面的时候进行数据查询
	 */
	public void fetchData() {
		// Looks up the view shown on the current screen; if no key is recorded for it, the lookup
		// returns null and nothing is fetched.
		String mCurrentViewKeyString = mCurrentViewKey.get(mCurrentScreen);
		if (sStateView.get(mCurrentViewKeyString) != null) {
			sStateView.get(mCurrentViewKeyString).fetchData();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Raises the flag on GameCommunityMain; commitPendingDatas clears it again on its worker
		// thread.
		GameCommunityMain.getInstance().setNeedSavePendingData(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 刷新当前界面
		String mCurrentViewKeyString = mCurrentViewKey.get(mCurrentScreen);
		BaseView mStateView = sStateView.get(mCurrentViewKeyString);
		if (mStateView != null) {
			mStateView.onResume();// 回到主界面要重刷一下
			mStateView.refresh();
		}

		// 检查待提交的游戏数据
		commitPendingDatas();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops future ad polls; nulling mViewAd lets a task already running skip its
		// fetch.
		if (mTimerFetchAd != null) {
			mTimerFetchAd.cancel();
			mTimerFetchAd = null;
		}
		if (mViewAd != null) {
			mViewAd.close();
			mViewAd = null;
		}
	}

	@Override
	protected void onUIResetedWhenPortrait() {
		super.onUIResetedWhenPortrait();
	}

	@Override
	protected void onUIResetedWhenLandscape() {
		super.onUIResetedWhenLandscape();
		// The current views are detached and then reattached around initControl, so cached views
		// keep their state across the landscape reset.
		View viewInteraction = mMainContentInteraction.getChildAt(0);
		View viewUser = mMainContentUser.getChildAt(0);
		View viewGame = mMainContentGame.getChildAt(0);

		mMainContentInteraction.removeAllViews();
		mMainContentUser.removeAllViews();
		mMainContentGame.removeAllViews();

		initControl();

		if (viewInteraction != null)
			mMainContentInteraction.addView(viewInteraction);
		if (viewUser != null)
			mMainContentUser.addView(viewUser);
		if (viewGame != null)
			mMainContentGame.addView(viewGame);

		mMenuBarView.changeBackground(mCurrentScreen);
		mFliperLayout.setToScreen(mCurrentScreen);

		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			mButtonClickCount = 0;
			// The count was just reset and mLastScreen is unchanged, so popupWindow raises the
			// count to 1 and shows the popup again.
			popupWindow(mLastScreen);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK dismisses the popup or, if none is showing, calls BaseActivity.exit; MENU toggles
		// the popup for the current screen. Both keys are consumed by returning true.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				mButtonClickCount = 0;
			} else {
				BaseActivity.exit();
			}
			break;
		}
		case KeyEvent.KEYCODE_MENU: {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				mButtonClickCount = 0;
			} else {
				popupWindow(mCurrentScreen);
			}
			break;
		}
		default: {
			return super.onKeyDown(keyCode, event);
		}
		}
		return true;
	}

	/**
	 * 释放存在的缓存
	 */
	@Override
	public void release() {

		// The shared cache and key map are cleared before the containers are emptied; each
		// container's first child is cast to BaseView and released.
		sStateView.clear();
		mCurrentViewKey.clear();
		mCategories.clear();

		// 移除并释放各容器中的界面
		BaseView baseChild = (BaseView) mMainContentInteraction.getChildAt(0);
		if(baseChild != null )
		{
			mMainContentInteraction.removeAllViews();
			baseChild.release();
		}
		baseChild = (BaseView) mMainContentUser.getChildAt(0);
		if(baseChild!=null)
		{
			mMainContentUser.removeAllViews();
			baseChild.release();
		}
		baseChild = (BaseView) mMainContentGame.getChildAt(0);
		if(baseChild!=null)
		{
			mMainContentGame.removeAllViews();
			baseChild.release();
		}
	}

	public List<LeaderboardCategory> getCategories() {
		return mCategories;
	}

	/**
	 * Replaces the list reference, so later leaderboard checks use the new list.
	 */
	public void setCategories(List<LeaderboardCategory> leaderboardCategories) {
		mCategories = leaderboardCategories;
	}

	/**
	 * 用户本地存储的待提交数据，在界面恢复时检查并提交
	 */
	private void commitPendingDatas() {

		// The rows are read and then deleted on the UI thread before the thread starts, so a later
		// onResume does not submit the same entries again.
		final List<PendingData> cacheDatas = DBHelper.getHelper(this).getPendingDatas();
		if (cacheDatas == null || cacheDatas.isEmpty()) {
			return;
		}
		DBHelper.getHelper(this).deletePendingDatas();

		Thread batchThread = new Thread() {
			@Override
			public void run() {
				try {

					// Cleared before submitting; onStop sets it back to true.
					GameCommunityMain.getInstance().setNeedSavePendingData(false);

					Iterator<PendingData> iterator = cacheDatas.iterator();
					while (iterator.hasNext()) {
						PendingData data = iterator.next();
						// 判断本地缓存数据是否有效
						if (TextUtils.isEmpty(data.getGameId()) || TextUtils.isEmpty(data.getUserId())) {
							continue;
						}
						// An achievement id takes precedence, then a challenge id; any other entry
						// is sent as a leaderboard score. A non-numeric value makes Long.valueOf
						// throw, and the outer catch then ends the loop, so the entries after it
						// are not sent.
						if (!TextUtils.isEmpty(data.getAchievementId())) {
							GameCommunityMain.getInstance().openAchievement(data.getAchievementId());
						} else if (!TextUtils.isEmpty(data.getChallengeId())) {
							Challenge.submitScore(data.getChallengeId(), data.getGameCrossId(), Long.valueOf(data.getValue()), null);
						} else {
							GameCommunityMain.getInstance().commitScore(data.getLeaderboardId(), Long.valueOf(data.getValue()), null);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		batchThread.start();

	}

}
