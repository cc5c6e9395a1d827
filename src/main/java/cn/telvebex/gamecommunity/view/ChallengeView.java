/*
 * Shows two paged challenge lists on one ListView and swaps the bound adapter when the tab
 * changes. initView builds both adapters over their backing lists, wires the tab listeners and
 * clicks the current tab, which binds that tab's adapter and loads page 1 through fetchData.
 * Scrolling to the last row calls getNextPage, which requests mCurrentPage + 1 for the shown tab.
 * The callbacks write the inherited page counters and append to the list of the tab that made the
 * request, so a late answer lands in its own list even after a tab switch.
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
import cn.telvebex.gamecommunity.adapter.ChallengeListAdapter;
import cn.telvebex.gamecommunity.resource.Challenge;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's challenges in two tabs: 0 the ones the user started, 1 the ones the user received.
 * Each tab has its own list, adapter and fetching flag. A tap opens the challenge's standings; the
 * button opens the arena form.
 */
public class ChallengeView extends BaseView implements AbsListView.OnScrollListener {

	/**
	 * Rows per request: each page asks for up to 8 challenges.
	 */
	private static final int PAGE_SIZE = 8;

	private int mTabIndex = 0;
	private ListView mLvChallenges;
	private ChallengeListAdapter mAdapterMine;
	private ChallengeListAdapter mAdapterReceived;
	private List<Challenge> mMyChallenges = new ArrayList<Challenge>();
	private List<Challenge> mReceivedChallenges = new ArrayList<Challenge>();
	/**
	 * Indexed by tab, and true from a request's start until its callback, so fetchData and
	 * getNextPage skip that tab while it is loading.
	 */
	private boolean[] mIsFetching = new boolean[2];

	public ChallengeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTabIndex(int tabIndex) {
		mTabIndex = tabIndex;
	}

	/**
	 * Any index other than 0 maps to the received tab.
	 */
	private ChallengeListAdapter getAdapter(int tabIndex) {
		return tabIndex == 0 ? mAdapterMine : mAdapterReceived;
	}

	private List<Challenge> getChallengeList(int tabIndex) {
		return tabIndex == 0 ? mMyChallenges : mReceivedChallenges;
	}

	/**
	 * tabIndex is final and captured so the callbacks update the tab that asked, not whichever tab
	 * is current when the answer arrives; the page counters they set are inherited fields shared
	 * by both tabs.
	 */
	private void getChallenges(final int tabIndex, int page) {
		mIsFetching[tabIndex] = true;
		Challenge.getChallenges(tabIndex, page, PAGE_SIZE, new Challenge.ChallengeListCallback() {

			@Override
			public void onSuccess(List<Challenge> challenges, int pageCount, int currentPage) {
				mPageCount = pageCount;
				mCurrentPage = currentPage;
				mIsFetching[tabIndex] = false;
				// Appends rather than replaces: fetchData empties the list before page 1, so later
				// pages extend it.
				getChallengeList(tabIndex).addAll(challenges);
				getAdapter(tabIndex).setShowHeader(true);
				// For example pageCount 3 after page 2 sets hasNextPage true, and after page 3
				// false.
				getAdapter(tabIndex).setHasNextPage(mCurrentPage < mPageCount);
				getAdapter(tabIndex).notifyDataSetChanged();
			}

			@Override
			public void onFailure(String message) {
				// The flag is cleared on failure too, or this tab would never fetch again.
				mIsFetching[tabIndex] = false;
				Util.showMessage(mActivity, message);
				getAdapter(tabIndex).setShowHeader(true);
				getAdapter(tabIndex).notifyDataChanged(true);
			}
		});
	}

	@Override
	public void initView() {
		// Each adapter is handed its list once here, and later loads change these same list
		// objects, so they are cleared and filled in place, never reassigned.
		mAdapterMine = new ChallengeListAdapter(mActivity);
		mAdapterMine.setItems(mMyChallenges);
		mAdapterReceived = new ChallengeListAdapter(mActivity);
		mAdapterReceived.setItems(mReceivedChallenges);
		mLvChallenges = (ListView) findViewById(ResourcesUtil.getId("gcLvChallenges"));
		mLvChallenges.setOnScrollListener(this);
		mLvChallenges.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null item is ignored, so such a tap opens nothing.
				Challenge challenge = (Challenge) parent.getItemAtPosition(position);
				if (challenge != null) {
					Intent intent = new Intent(mActivity, CommunityChildActivity.class);
					// The standings screen is asked for through the viewKey extra, along with the
					// challenge's type and id.
					intent.putExtra("viewKey", "CHALLENGE_SITUATION");
					intent.putExtra("challengeType", challenge.getChallengeType());
					intent.putExtra("challengeId", challenge.getChallengeId());
					mActivity.startActivity(intent);
				}
			}
		});

		Button btnCreateArena = (Button) findViewById(ResourcesUtil.getId("gcBtnCreateArena"));
		btnCreateArena.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, CommunityChildActivity.class);
				intent.putExtra("viewKey", "CHALLENGE_CREATE_ARENA");
				mActivity.startActivity(intent);
			}
		});

		TabView tab = (TabView) findViewById(ResourcesUtil.getId("gcTabView"));
		tab.initView(new int[] { ResourcesUtil.getString("gc_challenge_tab_mine"),
				ResourcesUtil.getString("gc_challenge_tab_received") });
		// Changing tab binds that tab's list, releases the other adapter and reloads from page 1.
		for (int i = 0; i < 2; i++) {
			final int index = i;
			tab.setListener(i, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setTabIndex(index);
					mLvChallenges.setAdapter(getAdapter(index));
					// 1 - index is the other tab: 0 gives 1 and 1 gives 0.
					getAdapter(1 - index).release();
					refresh();
				}
			});
		}
		// TabView.click runs the listener even for the selected tab, so this binds the current
		// tab's adapter and triggers the first load.
		tab.click(mTabIndex);
	}

	@Override
	public void fetchData() {
		// A refresh while this tab's request is running is dropped, not queued.
		if (!mIsFetching[mTabIndex]) {
			getChallengeList(mTabIndex).clear();
			// The header stays hidden while the list is empty and loading; both callbacks turn it
			// back on.
			getAdapter(mTabIndex).setShowHeader(false);
			getAdapter(mTabIndex).notifyDataSetChanged();
			getChallenges(mTabIndex, 1);
		}
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void getNextPage() {
		// Asks for the next page only when this tab has no request out, more pages remain and the
		// last visible position is the adapter's last row; -1 stands for no valid position. For
		// example with 16 rows and page 2 of 3 loaded, mPosition 15 equals getCount() - 1 and page
		// 3 is requested.
		if (!mIsFetching[mTabIndex] && mCurrentPage < mPageCount && mPosition != -1
				&& mPosition == getAdapter(mTabIndex).getCount() - 1 && getChallengeList(mTabIndex).size() > 0) {
			getChallenges(mTabIndex, mCurrentPage + 1);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Runs on every scroll callback while all rows are visible; getNextPage's own checks stop
		// a second request while one is running.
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
			// The adapter is marked busy while the list moves; at rest it is cleared, told to
			// rebind, and the next-page check runs.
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
		// Empties both lists and releases both adapters, whichever tab is shown.
		super.release();
		mMyChallenges.clear();
		mReceivedChallenges.clear();
		mAdapterMine.release();
		mAdapterReceived.release();
	}
}
