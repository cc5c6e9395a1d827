/*
 * Pages through the game's achievement players eight at a time. fetchData restarts from page 1
 * with an empty list. The scroll listener records the last visible row in mPosition and calls
 * getNextPage, which appends the next page once that row is the adapter's last. The paging
 * counters live in BaseView and are set only from successful answers, and mIsFetchingData keeps at
 * most one request running.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.AchievementPlayerAdapter;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The achievement players of the game in the "gameId" extra, paged as the list reaches its end. A
 * tap opens that player's achievements in the game.
 */
public class AchievementPlayerView extends BaseView implements AbsListView.OnScrollListener {

	private static final int PAGE_SIZE = 8;

	private String mGameId;
	private ListView mLvUsers;
	private AchievementPlayerAdapter mAdapter;
	private List<User> mUsers = new ArrayList<User>();
	private boolean mIsFetchingData = false;

	public AchievementPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void getPlayers(int page) {
		mIsFetchingData = true;
		Achievement.getPlayersLeaderboard(mGameId, false, page, PAGE_SIZE, new Achievement.GetPlayersCallback() {

			@Override
			public void onSuccess(List<User> users, int pageCount, int currentPage) {
				// The page counters come from the server's answer, so a failed page leaves them
				// unchanged and the same page is requested again later.
				mPageCount = pageCount;
				mCurrentPage = currentPage;
				mIsFetchingData = false;
				mUsers.addAll(users);
				mAdapter.setShowHeader(true);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String message) {
				mIsFetchingData = false;
				Util.showMessage(mActivity, message);
				mAdapter.setShowHeader(true);
				mAdapter.notifyDataChanged(true);
			}
		});
	}

	@Override
	public void initData(Intent intent) {
		if (intent != null) {
			mGameId = intent.getStringExtra("gameId");
		}
	}

	@Override
	public void initView() {
		mAdapter = new AchievementPlayerAdapter(mActivity);
		mAdapter.setItems(mUsers);
		mLvUsers = (ListView) findViewById(ResourcesUtil.getId("gcLvUsers"));
		mLvUsers.setAdapter(mAdapter);
		mLvUsers.setOnScrollListener(this);
		mLvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row that yields no User, such as a null item, ignores the tap.
				User user = (User) parent.getItemAtPosition(position);
				if (user != null) {
					Intent intent = new Intent(mActivity, CommunityChildActivity.class);
					intent.putExtra("viewKey", "ACHIEVEMENT_OF_USER");
					// userId and gameId are the extras that AchievementOfUserView.initData reads.
					intent.putExtra("userId", user.getUserId());
					intent.putExtra("userName", user.getName());
					intent.putExtra("gameId", mGameId);
					mActivity.startActivity(intent);
				}
			}
		});
		refresh();
	}

	@Override
	public void fetchData() {
		if (!mIsFetchingData) {
			mUsers.clear();
			mAdapter.setShowHeader(false);
			mAdapter.notifyDataSetChanged();
			getPlayers(1);
		}
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void getNextPage() {
		// All five conditions must hold: no request running, pages left, a row visible, that row
		// being the adapter's last, and at least one user loaded. For example, page 1 of 3 with
		// the last row visible requests page 2.
		if (!mIsFetchingData && mCurrentPage < mPageCount && mPosition != -1
				&& mPosition == mAdapter.getCount() - 1 && mUsers.size() > 0) {
			getPlayers(mCurrentPage + 1);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// When every row fits on screen the user cannot scroll, so no idle state follows; this
		// catches a short list instead. totalItemCount > 1 skips a list with a single row.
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
			mAdapter.setBusy(true);
			break;
		case SCROLL_STATE_IDLE:
			mAdapter.setBusy(false);
			// Rows are redrawn once scrolling stops, and then the paging check runs at rest.
			mAdapter.notifyDataSetChanged();
			mPosition = view.getLastVisiblePosition();
			getNextPage();
			break;
		}
	}

	@Override
	public void release() {
		super.release();
		mUsers.clear();
		mAdapter.release();
	}
}
