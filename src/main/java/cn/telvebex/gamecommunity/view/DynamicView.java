/*
 * Keeps one paged list of the current user's news. initView binds the adapter and calls refresh;
 * fetchData clears the list and requests page 1; scroll events call getNextPage for the pages
 * after it. mIsFetchingData guards both paths so only one request runs at a time, and the
 * callbacks update the inherited page counters and the adapter.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.adapter.MovementListAdapter;
import cn.telvebex.gamecommunity.resource.Movement;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's news feed, loaded page by page as the list reaches its end. Game links in
 * the news open the game's home.
 */
public class DynamicView extends BaseView implements AbsListView.OnScrollListener {

	private static final int PAGE_SIZE = 8;

	private ListView mLvMovements;
	private MovementListAdapter mAdapter;
	private List<Movement> mMovements = new ArrayList<Movement>();
	/**
	 * Set when a request starts and cleared in both callbacks; while true, refresh and paging do
	 * nothing.
	 */
	private boolean mIsFetchingData = false;

	public DynamicView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void getMovements(int page) {
		mIsFetchingData = true;
		Movement.getUserMovement(mCurrentUserId, page, PAGE_SIZE, new Movement.MovementListCallback() {

			@Override
			public void onSuccess(List<Movement> movements, int pageCount, int currentPage) {
				mPageCount = pageCount;
				mCurrentPage = currentPage;
				mIsFetchingData = false;
				// Pages are appended in arrival order; the clear in fetchData before page 1 keeps
				// a refresh from duplicating rows.
				mMovements.addAll(movements);
				mAdapter.setShowHeader(true);
				mAdapter.setHasNextPage(mCurrentPage < mPageCount);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String message) {
				// Cleared on failure too, so a later refresh or scroll can try again.
				mIsFetchingData = false;
				Util.showMessage(mActivity, message);
				mAdapter.setShowHeader(true);
				mAdapter.notifyDataChanged(true);
			}
		});
	}

	@Override
	public void initView() {
		mAdapter = new MovementListAdapter(mActivity);
		mAdapter.setContentClickable(true);
		mAdapter.setItems(mMovements);
		mLvMovements = (ListView) findViewById(ResourcesUtil.getId("gcLvMovements"));
		mLvMovements.setAdapter(mAdapter);
		mLvMovements.setOnScrollListener(this);
		refresh();
	}

	@Override
	public void fetchData() {
		if (!mIsFetchingData) {
			mMovements.clear();
			mAdapter.setShowHeader(false);
			mAdapter.notifyDataSetChanged();
			getMovements(1);
		}
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void getNextPage() {
		// For example with page 1 of 2 loaded, page 2 is requested only when the last visible
		// position equals getCount() - 1 and no request is pending.
		if (!mIsFetchingData && mCurrentPage < mPageCount && mPosition != -1
				&& mPosition == mAdapter.getCount() - 1 && mMovements.size() > 0) {
			getMovements(mCurrentPage + 1);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A list that fits on screen never scrolls to its end, so paging is tried here.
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
			mAdapter.setBusy(true);
			break;
		case SCROLL_STATE_IDLE:
			mAdapter.setBusy(false);
			mAdapter.notifyDataSetChanged();
			mPosition = view.getLastVisiblePosition();
			getNextPage();
			break;
		}
	}

	@Override
	public void release() {
		super.release();
		// The list is emptied in place, since the adapter keeps the same list object.
		mMovements.clear();
		mAdapter.release();
	}
}
