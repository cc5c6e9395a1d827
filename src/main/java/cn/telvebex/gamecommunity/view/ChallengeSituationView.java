/*
 * Pages the challenge's scores eight at a time, with the same fetch, scroll and next-page cycle as
 * the other paged screens. The answer for the first page also brings the current user's score,
 * which is marked and placed first. After every page the adapter is told whether more pages
 * remain. mChallengeId comes from initData, which must run before initView starts the first load.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.adapter.ScoreListAdapter;
import cn.telvebex.gamecommunity.resource.Challenge;
import cn.telvebex.gamecommunity.resource.Score;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Standings of the challenge in the "challengeId" extra: its players ranked by score, the current
 * user's own score on top of the first page.
 */
public class ChallengeSituationView extends BaseView implements AbsListView.OnScrollListener {

	private static final int PAGE_SIZE = 8;

	private String mChallengeId;
	private ListView mLvScores;
	private ScoreListAdapter mAdapter;
	private List<Score> mScores = new ArrayList<Score>();
	private boolean mIsFetchingData = false;

	public ChallengeSituationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void getScores(int page) {
		mIsFetchingData = true;
		Challenge.getChallengeSituation(mChallengeId, page, PAGE_SIZE, new Score.GetScoresCallback() {

			@Override
			public void onSuccess(Score myScore, List<Score> scores, int pageCount, int currentPage) {
				mPageCount = pageCount;
				mCurrentPage = currentPage;
				mIsFetchingData = false;
				// Only page 1 gets the user's row, so later pages do not repeat it. For example,
				// eight scores plus the user's own make nine rows on page 1.
				if (mCurrentPage == 1 && myScore != null) {
					myScore.isMyScore = true;
					scores.add(0, myScore);
				}
				mScores.addAll(scores);
				mAdapter.setShowHeader(true);
				// For example, page 2 of 2 gives false, and page 1 of 3 gives true.
				mAdapter.setHasNextPage(mCurrentPage < mPageCount);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String message) {
				// The failed page is not counted, so a later scroll to the end requests it again.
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
			mChallengeId = intent.getStringExtra("challengeId");
		}
	}

	@Override
	public void initView() {
		mAdapter = new ScoreListAdapter(mActivity);
		mAdapter.setItems(mScores);
		mLvScores = (ListView) findViewById(ResourcesUtil.getId("gcLvScores"));
		mLvScores.setAdapter(mAdapter);
		mLvScores.setOnScrollListener(this);
		refresh();
	}

	@Override
	public void fetchData() {
		if (!mIsFetchingData) {
			mScores.clear();
			mAdapter.setShowHeader(false);
			mAdapter.notifyDataSetChanged();
			getScores(1);
		}
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void getNextPage() {
		// Page mCurrentPage + 1 is requested only when the last row is on screen, no load is
		// running and pages remain.
		if (!mIsFetchingData && mCurrentPage < mPageCount && mPosition != -1
				&& mPosition == mAdapter.getCount() - 1 && mScores.size() > 0) {
			getScores(mCurrentPage + 1);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A list short enough to fit on screen has no scroll that could settle, so it is checked
		// here; a list with a single row is skipped.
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
			mAdapter.notifyDataSetChanged();
			mPosition = view.getLastVisiblePosition();
			getNextPage();
			break;
		}
	}

	@Override
	public void release() {
		super.release();
		mScores.clear();
		mAdapter.release();
	}
}
