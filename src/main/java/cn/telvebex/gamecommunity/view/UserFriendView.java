/*
 * Two paged user lists share one ListView: friends come from User.getFriends and friend requests
 * from User.getFriendApplies. initView builds the adapters, wires the tabs and clicks the current
 * one, which binds its adapter and loads page 1; scrolling to the last row loads further pages for
 * the shown tab. Callbacks write the inherited page counters, which both tabs share, and append to
 * the list of the tab that made the request. A tap on a friend fetches that user before their home
 * screen opens.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.ApplyListAdapter;
import cn.telvebex.gamecommunity.adapter.BaseListAdapter;
import cn.telvebex.gamecommunity.adapter.UserListAdapter;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's friends (tab 0) and friend requests (tab 1, accepted or ignored on the row).
 * Each tab has its own list, adapter and fetching flag. A tap on a friend opens their home; the
 * button opens the player search.
 */
public class UserFriendView extends BaseView implements AbsListView.OnScrollListener {

	private static final int PAGE_SIZE = 8;

	private int mTabIndex = 0;
	private ListView mLvUsers;
	private UserListAdapter mAdapterFriend;
	private ApplyListAdapter mAdapterApply;
	private List<User> mFriends = new ArrayList<User>();
	private List<User> mApplies = new ArrayList<User>();
	/**
	 * Indexed by tab; set when a request starts and cleared in both callbacks, so each tab has at
	 * most one request out.
	 */
	private boolean[] mIsFetching = new boolean[2];

	public UserFriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTabIndex(int tabIndex) {
		mTabIndex = tabIndex;
	}

	/**
	 * Typed as the common base so paging, busy state and release work the same on either adapter.
	 */
	private BaseListAdapter getAdapter(int tabIndex) {
		return tabIndex == 0 ? mAdapterFriend : mAdapterApply;
	}

	private List<User> getUserList(int tabIndex) {
		return tabIndex == 0 ? mFriends : mApplies;
	}

	/**
	 * tabIndex is final and captured so a late answer fills the list it was requested for, even
	 * after the tab changed.
	 */
	private void getUsers(final int tabIndex, int page) {
		mIsFetching[tabIndex] = true;
		User.UserListCallback callback = new User.UserListCallback() {

			@Override
			public void onSuccess(List<User> users, int pageCount, int currentPage) {
				mPageCount = pageCount;
				mCurrentPage = currentPage;
				mIsFetching[tabIndex] = false;
				// Appended in arrival order; fetchData clears the list before page 1.
				getUserList(tabIndex).addAll(users);
				getAdapter(tabIndex).setShowHeader(true);
				// With pageCount 2, page 1 sets hasNextPage true and page 2 sets it false.
				getAdapter(tabIndex).setHasNextPage(mCurrentPage < mPageCount);
				getAdapter(tabIndex).notifyDataSetChanged();
			}

			@Override
			public void onFailure(String message) {
				// Cleared on failure too, or the tab would never fetch again.
				mIsFetching[tabIndex] = false;
				Util.showMessage(mActivity, message);
				getAdapter(tabIndex).setShowHeader(true);
				getAdapter(tabIndex).notifyDataChanged(true);
			}
		};
		// Both requests share one callback; only the call differs by tab.
		if (tabIndex == 0) {
			User.getFriends(null, page, PAGE_SIZE, callback);
		} else {
			User.getFriendApplies(page, PAGE_SIZE, callback);
		}
	}

	private void startUserHome(User user) {
		Intent intent = new Intent(mActivity, CommunityChildActivity.class);
		intent.putExtra("viewKey", "USER_HOME");
		// The home screen also gets the id and name as extras.
		intent.putExtra("userId", user.getUserId());
		intent.putExtra("userName", user.getName());
		mActivity.startActivity(intent);
	}

	@Override
	public void initView() {
		mAdapterFriend = new UserListAdapter(mActivity);
		mAdapterFriend.setItems(mFriends);
		mAdapterApply = new ApplyListAdapter(mActivity);
		mAdapterApply.setItems(mApplies);
		mLvUsers = (ListView) findViewById(ResourcesUtil.getId("gcLvUsers"));
		mLvUsers.setOnScrollListener(this);
		// Request rows act through their own buttons, so only friend rows open a home. The user is
		// fetched and saved first, because the home screen reads them from the database.
		mLvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User user = (User) parent.getItemAtPosition(position);
				// A null item is ignored as well.
				if (user != null && mTabIndex == 0) {
					// Each of the three callbacks closes the dialog, so every answer ends it.
					Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_checking_access_permission"));
					User.getUserInfo(user.getUserId(), new User.LoadCallback() {

						@Override
						public void onSuccess(User user) {
							Util.closeProgressDialog();
							// A null user closes the dialog without opening anything.
							if (user != null) {
								DBHelper.getHelper(mActivity).saveUser(user);
								startUserHome(user);
							}
						}

						@Override
						public void onSuccess(String message) {
							Util.closeProgressDialog();
							Util.showMessage(mActivity, message);
						}

						@Override
						public void onFailure(String message) {
							Util.closeProgressDialog();
							Util.showMessage(mActivity, message);
						}
					});
				}
			}
		});

		Button btnSearch = (Button) findViewById(ResourcesUtil.getId("gcBtnSearchFriend"));
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, CommunityChildActivity.class);
				intent.putExtra("viewKey", "SEARCH_USER_CONDITION");
				mActivity.startActivity(intent);
			}
		});

		TabView tab = (TabView) findViewById(ResourcesUtil.getId("gcTabView"));
		tab.initView(new int[] { ResourcesUtil.getString("gc_friend_my"), ResourcesUtil.getString("gc_friend_tab_apply") });
		// Changing tab binds that tab's list, releases the other adapter and reloads from page 1.
		for (int i = 0; i < 2; i++) {
			final int index = i;
			tab.setListener(i, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setTabIndex(index);
					mLvUsers.setAdapter(getAdapter(index));
					// 1 - index is the other tab: 0 gives 1 and 1 gives 0.
					getAdapter(1 - index).release();
					refresh();
				}
			});
		}
		// Runs the current tab's listener, which binds its adapter and loads page 1.
		tab.click(mTabIndex);
	}

	@Override
	public void fetchData() {
		// A refresh while this tab's request is out is dropped, not queued.
		if (!mIsFetching[mTabIndex]) {
			getUserList(mTabIndex).clear();
			getAdapter(mTabIndex).setShowHeader(false);
			getAdapter(mTabIndex).notifyDataSetChanged();
			getUsers(mTabIndex, 1);
		}
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void getNextPage() {
		// For example with 8 rows and page 1 of 3 loaded, a last visible position of getCount() -
		// 1 requests page 2 for the shown tab.
		if (!mIsFetching[mTabIndex] && mCurrentPage < mPageCount && mPosition != -1
				&& mPosition == getAdapter(mTabIndex).getCount() - 1 && getUserList(mTabIndex).size() > 0) {
			getUsers(mTabIndex, mCurrentPage + 1);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Runs on every scroll callback while all rows are visible; getNextPage's checks stop a
		// second request while one is running.
		if (visibleItemCount == totalItemCount && totalItemCount > 1) {
			mPosition = view.getLastVisiblePosition();
			getNextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_FLING:
		case SCROLL_STATE_TOUCH_SCROLL:
			// The adapter is busy while the list moves; at rest it is told to rebind and the
			// next-page check runs.
			getAdapter(mTabIndex).setBusy(true);
			break;
		case SCROLL_STATE_IDLE:
			getAdapter(mTabIndex).setBusy(false);
			getAdapter(mTabIndex).notifyDataSetChanged();
			mPosition = view.getLastVisiblePosition();
			getNextPage();
			break;
		}
	}

	@Override
	public void release() {
		// Releases both tabs' data, whichever tab is shown.
		super.release();
		mFriends.clear();
		mApplies.clear();
		mAdapterFriend.release();
		mAdapterApply.release();
	}
}
