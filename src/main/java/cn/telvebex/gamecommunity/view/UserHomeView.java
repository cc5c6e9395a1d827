/*
 * Shows another user's profile: header details from the local database, plus four tabs (activity,
 * games, friends, medals) that share one ListView. Each tab has its own adapter, backing list and
 * in-flight flag, and mTabIndex decides which set fetchData, getNextPage and updateAdapterState
 * work on. Choosing a tab binds its list to its adapter, releases the other adapters and reloads
 * from page 1. Scroll callbacks load further pages for the paged tabs. The paging counters
 * mPageCount and mCurrentPage come from BaseView and are shared by all tabs.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.adapter.GameOfUserAdapter;
import cn.telvebex.gamecommunity.adapter.MedalListAdapter;
import cn.telvebex.gamecommunity.adapter.MovementListAdapter;
import cn.telvebex.gamecommunity.adapter.UserListAdapter;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.CurrentUser;
import cn.telvebex.gamecommunity.resource.Movement;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.resource.UserGame;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class UserHomeView extends BaseView implements AbsListView.OnScrollListener {

    private ImageView mIvUserIcon;
    private TextView mTvUserName;
    private TextView mTvUserRegion;
    private TextView mTvUserTitle;
    private TextView mTvUserLevel;
    private Button mBtnAddFriend;
    private ListView mLvInfo;
    /**
     * 0 = activity, 1 = games, 2 = friends, 3 = medals; the same numbers are used in the tab
     * listeners and in every switch below.
     */
    private int mTabIndex = 0;
    private MovementListAdapter mAdapterDynamic;
    private GameOfUserAdapter mAdapterGame;
    private UserListAdapter mAdapterFriend;
    private MedalListAdapter mAdapterMedal;

    private String mUserId;
    private String mUserName;

    /**
     * Only the activity and friend requests are paged; games and medals are loaded as one whole
     * list.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * The tab listeners hand these lists to their adapters through setItems. The callbacks then
     * append to them or clear them and notify the adapter, so the list object itself must stay the
     * same instance.
     */
    private List<Movement> mMovements = new ArrayList<Movement>();
    private List<UserGame> mGames = new ArrayList<UserGame>();
    private List<User> mFriends = new ArrayList<User>();
    private List<Achievement> mMedals = new ArrayList<Achievement>();

    /**
     * One flag per tab. Each is set before a request and cleared in both callbacks, so fetchData
     * and getNextPage never start a second request for a tab whose request is still pending.
     */
    private boolean mIsFetchingDynamic = false;
    private boolean mIsFetchingGame = false;
    private boolean mIsFetchingFriend = false;
    private boolean mIsFetchingMedal = false;

    public UserHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads one page of activity entries and appends it to mMovements. On success it stores the
     * page counts that getNextPage reads. The footer shows while more pages remain: page 2 of 3
     * gives true, page 3 of 3 gives false.
     */
    private void getHisDynamic(int pageNum) {
        mIsFetchingDynamic = true;
        Movement.getUserMovement(mUserId, pageNum, PAGE_SIZE, new Movement.MovementListCallback() {

            @Override
            public void onFailure(String message) {
                mIsFetchingDynamic = false;
                Util.showMessage(mActivity, message);
                // fetchData hid the header before the request, so it is shown again here even
                // though the request failed.
                mAdapterDynamic.setShowHeader(true);
                mAdapterDynamic.notifyDataChanged(true);
            }

            @Override
            public void onSuccess(List<Movement> list, int pageCount, int currentPage) {
                mPageCount = pageCount;
                mCurrentPage = currentPage;
                mIsFetchingDynamic = false;
                // Appended rather than replaced, because fetchData already cleared the list before
                // asking for page 1, so later pages build on earlier ones.
                mMovements.addAll(list);
                mAdapterDynamic.setShowHeader(true);
                mAdapterDynamic.setHasNextPage(mCurrentPage < mPageCount);
                mAdapterDynamic.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same flow as getHisDynamic, but for the user's friends and the friend adapter.
     */
    private void getHisFriends(int pageNum) {
        mIsFetchingFriend = true;
        User.getFriends(mUserId, pageNum, PAGE_SIZE, new User.UserListCallback() {

            @Override
            public void onFailure(String message) {
                Util.showMessage(mActivity, message);
                mAdapterFriend.setShowHeader(true);
                mAdapterFriend.notifyDataChanged(true);
                mIsFetchingFriend = false;
            }

            @Override
            public void onSuccess(List<User> list, int pageCount, int currentPage) {
                mPageCount = pageCount;
                mCurrentPage = currentPage;
                mIsFetchingFriend = false;
                mFriends.addAll(list);
                mAdapterFriend.setShowHeader(true);
                mAdapterFriend.setHasNextPage(mCurrentPage < mPageCount);
                mAdapterFriend.notifyDataSetChanged();
            }
        });
    }

    /**
     * Requests the user's whole game list; the paging counters are left unchanged.
     */
    private void getHisGames(int pageNum) {
        mIsFetchingGame = true;
        UserGame.getUserGames(mUserId, new UserGame.UserGameListCallback() {

            @Override
            public void onFailure(String message) {
                mIsFetchingGame = false;
                Util.showMessage(mActivity, message);
                mAdapterGame.setShowHeader(true);
                mAdapterGame.notifyDataChanged(true);
            }

            @Override
            public void onSuccess(List<UserGame> list) {
                mIsFetchingGame = false;
                // Cleared before adding so that a repeated load replaces the entries instead of
                // duplicating them.
                mGames.clear();
                mGames.addAll(list);
                mAdapterGame.setShowHeader(true);
                mAdapterGame.notifyDataSetChanged();
            }
        });
    }

    /**
     * Requests all medals in one call and replaces mMedals with the result.
     */
    private void getHisMedals(int pageNum) {
        mIsFetchingMedal = true;
        Achievement.getUserMedals(mUserId, new Achievement.ListCallback() {

            @Override
            public void onFailure(String message) {
                mIsFetchingMedal = false;
                Util.showMessage(mActivity, message);
                mAdapterMedal.setShowHeader(true);
                mAdapterMedal.notifyDataChanged(true);
            }

            @Override
            public void onSuccess(List<Achievement> list) {
                mIsFetchingMedal = false;
                mMedals.clear();
                mMedals.addAll(list);
                mAdapterMedal.setShowHeader(true);
                mAdapterMedal.notifyDataSetChanged();
            }
        });
    }

    /**
     * Fills the header from the user record in the local database. If no record exists, only a
     * message is shown and the header views keep their previous content. Needs mUserId to be set
     * by initData first, because the method calls mUserId.equals.
     */
    private void showUserInfo() {
        User user = DBHelper.getHelper(mActivity).getUserById(mUserId);
        if (user == null) {
            Util.showMessage(mActivity, ResourcesUtil.getString("gc_friend_no_information"));
        } else {
            User.getUserIcon(mActivity, user, mIvUserIcon);
            mTvUserName.setText(mUserName);
            mTvUserRegion.setText(user.getRegion());
            // An empty title falls back to a placeholder string instead of leaving the field
            // blank.
            mTvUserTitle.setText(TextUtils.isEmpty(user.getUserTitle()) ? mActivity.getString(ResourcesUtil.getString("gc_profile_no_title")) : user.getUserTitle());
            // 等级为空不显示
            if (!TextUtils.isEmpty(user.getLevel())) {
                mTvUserLevel.setText(String.format(mActivity.getString(ResourcesUtil.getString("gc_profile_level_2")), user.getLevel()));
            }
            // The add-friend button stays hidden on your own profile and for users who are already
            // friends.
            if (mUserId.equals(mCurrentUserId)) {
                mBtnAddFriend.setVisibility(View.GONE);
            } else {
                mBtnAddFriend.setVisibility(user.isMyFriend() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Passes the scroll state to the current tab's adapter only. When scrolling stops, the adapter
     * is notified again so it redraws the items it skipped while busy.
     */
    private void updateAdapterState(boolean busy) {
        switch (mTabIndex) {
            case 0:
                mAdapterDynamic.setBusy(busy);
                if (!busy) mAdapterDynamic.notifyDataSetChanged();
                break;
            case 1:
                mAdapterGame.setBusy(busy);
                if (!busy) mAdapterGame.notifyDataSetChanged();
                break;
            case 2:
                mAdapterFriend.setBusy(busy);
                if (!busy) mAdapterFriend.notifyDataSetChanged();
                break;
            case 3:
                mAdapterMedal.setBusy(busy);
                if (!busy) mAdapterMedal.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Reloads the current tab from page 1. Clearing the list and notifying first empties the
     * screen at once, with the header hidden until a callback shows it again. Does nothing while
     * that tab's request is still pending.
     */
    @Override
    public void fetchData() {
        switch (mTabIndex) {
            case 0:
                if (!mIsFetchingDynamic) {
                    mMovements.clear();
                    mAdapterDynamic.setShowHeader(false);
                    mAdapterDynamic.notifyDataSetChanged();
                    getHisDynamic(1);
                }
                break;
            case 1:
                if (!mIsFetchingGame) {
                    mGames.clear();
                    mAdapterGame.setShowHeader(false);
                    mAdapterGame.notifyDataSetChanged();
                    getHisGames(1);
                }
                break;
            case 2:
                if (!mIsFetchingFriend) {
                    mFriends.clear();
                    mAdapterFriend.setShowHeader(false);
                    mAdapterFriend.notifyDataSetChanged();
                    getHisFriends(1);
                }
                break;
            case 3:
                if (!mIsFetchingMedal) {
                    mMedals.clear();
                    mAdapterMedal.setShowHeader(false);
                    mAdapterMedal.notifyDataSetChanged();
                    getHisMedals(1);
                }
                break;
        }
    }

    /**
     * Loads page mCurrentPage + 1 only when pages remain, the tab is not already loading, its list
     * is not empty and the last visible row is the adapter's last index. For example, with
     * getCount() of 9, mPosition must be 8. The counters are whichever values the last successful
     * paged callback wrote. Tab 3 is never paged.
     */
    @Override
    public void getNextPage() {
        if (mCurrentPage < mPageCount) {
            switch (mTabIndex) {
                case 0:
                    if (!mIsFetchingDynamic && mAdapterDynamic != null && mPosition != -1 &&
                            mPosition == mAdapterDynamic.getCount() - 1 && mMovements.size() > 0) {
                        getHisDynamic(mCurrentPage + 1);
                    }
                    break;
                case 1:
                    if (!mIsFetchingGame && mAdapterGame != null && mPosition != -1 &&
                            mPosition == mAdapterGame.getCount() - 1 && mGames.size() > 0) {
                        getHisGames(mCurrentPage + 1);
                    }
                    break;
                case 2:
                    if (!mIsFetchingFriend && mAdapterFriend != null && mPosition != -1 &&
                            mPosition == mAdapterFriend.getCount() - 1 && mFriends.size() > 0) {
                        getHisFriends(mCurrentPage + 1);
                    }
                    break;
            }
        }
    }

    /**
     * A null intent leaves mUserId and mUserName unset, and showUserInfo then cannot run.
     */
    @Override
    public void initData(Intent intent) {
        if (intent != null) {
            mUserId = intent.getStringExtra("userId");
            mUserName = intent.getStringExtra("userName");
        }
    }

    /**
     * Wires the header, creates the four adapters and registers the tab listeners before
     * tabView.click selects the starting tab. showUserInfo runs last, once the header views have
     * been found.
     */
    @Override
    public void initView() {
        mIvUserIcon = (ImageView) findViewById(ResourcesUtil.getId("gcIvUserIcon"));
        mIvUserIcon.setBackgroundResource(Const.IMG_USER);
        mTvUserName = (TextView) findViewById(ResourcesUtil.getId("gcTvUserName"));
        mTvUserRegion = (TextView) findViewById(ResourcesUtil.getId("gcTvUserRegion"));
        mTvUserTitle = (TextView) findViewById(ResourcesUtil.getId("gcTvUserTitle"));
        mTvUserLevel = (TextView) findViewById(ResourcesUtil.getId("gcTvUserLevel"));
        mBtnAddFriend = (Button) findViewById(ResourcesUtil.getId("gcBtnAddFriend"));
        mBtnAddFriend.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress dialog is closed in both callbacks, whichever way the friend
                // request ends.
                Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
                CurrentUser.beFriend(mUserId, new CurrentUser.BefriendCallback() {

                    @Override
                    public void onFailure(String message) {
                        Util.showMessage(mActivity, message);
                        Util.closeProgressDialog();
                    }

                    @Override
                    public void onSuccess() {
                        Util.showMessage(mActivity, ResourcesUtil.getString("gc_add_friend_success"));
                        Util.closeProgressDialog();
                    }
                });
            }
        });

        mLvInfo = (ListView) findViewById(ResourcesUtil.getId("gcLvInfo"));
        mLvInfo.setOnScrollListener(this);
        mLvInfo.setOnItemClickListener(null);
        mLvInfo.setOnItemLongClickListener(null);
        mAdapterDynamic = new MovementListAdapter(mActivity);
        mAdapterDynamic.setContentClickable(false);
        mAdapterGame = new GameOfUserAdapter(mActivity);
        mAdapterFriend = new UserListAdapter(mActivity);
        mAdapterMedal = new MedalListAdapter(mActivity);
        // The medal adapter is told not to show unlocked state here, because these are another
        // user's medals.
        mAdapterMedal.setIsShowUnlocked(false);

        TabView tabView = (TabView) findViewById(ResourcesUtil.getId("gcTabView"));
        tabView.initView(new int[] { 
                ResourcesUtil.getString("gc_friend_tab_dynamic"), 
                ResourcesUtil.getString("gc_friend_tab_game"),
                ResourcesUtil.getString("gc_friend_tab_friend"), 
                ResourcesUtil.getString("gc_friend_tab_medal") });

        // Each tab listener switches mTabIndex, binds that tab's list to its adapter, installs the
        // adapter, releases the other three adapters and reloads the data.
        tabView.setListener(0, new OnClickListener() {

            @Override
            public void onClick(View v) {
                mTabIndex = 0;
                mAdapterDynamic.setItems(mMovements);
                mLvInfo.setAdapter(mAdapterDynamic);
                mAdapterFriend.release();
                mAdapterGame.release();
                mAdapterMedal.release();
                refresh();
            }
        });
        tabView.setListener(1, new OnClickListener() {

            @Override
            public void onClick(View v) {
                mTabIndex = 1;
                mAdapterGame.setItems(mGames);
                mLvInfo.setAdapter(mAdapterGame);
                mAdapterFriend.release();
                mAdapterDynamic.release();
                mAdapterMedal.release();
                refresh();
            }
        });
        tabView.setListener(2, new OnClickListener() {

            @Override
            public void onClick(View v) {
                mTabIndex = 2;
                mAdapterFriend.setItems(mFriends);
                mLvInfo.setAdapter(mAdapterFriend);
                mAdapterDynamic.release();
                mAdapterGame.release();
                mAdapterMedal.release();
                refresh();
            }
        });
        tabView.setListener(3, new OnClickListener() {

            @Override
            public void onClick(View v) {
                mTabIndex = 3;
                mAdapterMedal.setItems(mMedals);
                mLvInfo.setAdapter(mAdapterMedal);
                mAdapterFriend.release();
                mAdapterGame.release();
                mAdapterDynamic.release();
                refresh();
            }
        });
        tabView.click(mTabIndex);

        showUserInfo();
    }

    /**
     * When every row already fits on screen (visible count equals total), the list may never
     * scroll, so the next-page check runs here instead. Medals are left out because they are not
     * paged.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (visibleItemCount == totalItemCount && totalItemCount > 1 && mTabIndex != 3) {
            mPosition = view.getLastVisiblePosition();
            getNextPage();
        }
    }

    /**
     * Idle ends busy mode and records the last visible row for getNextPage. Dragging and flinging
     * mark the adapter busy.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                updateAdapterState(false);
                mPosition = view.getLastVisiblePosition();
                getNextPage();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://拖动
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING://滑动
                updateAdapterState(true);
                break;
        }
    }

    /**
     * Refreshing always reloads the current tab from page 1.
     */
    @Override
    public void refresh() {
        fetchData();
    }

}
