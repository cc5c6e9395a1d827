/*
 * Loads one user's achievements in one game on each refresh and shows them through
 * MedalListAdapter. initData must run before initView, because initView starts the first fetch
 * with the ids read there; both ids stay null when the intent is null. Each fetch clears the list
 * and hides the header, and the callback refills the same list.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.ListView;

import cn.telvebex.gamecommunity.adapter.MedalListAdapter;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * One user's achievements in one game, locked and unlocked. The user and game come from the
 * "userId" and "gameId" extras.
 */
public class AchievementOfUserView extends BaseView {

	private String mUserId;
	private String mGameId;
	private ListView mLvAchievements;
	private MedalListAdapter mAdapter;
	private List<Achievement> mAchievements = new ArrayList<Achievement>();
	/**
	 * Blocks overlapping fetches, so a refresh that arrives during a load is dropped instead of
	 * doubling the rows.
	 */
	private boolean mIsFetchingData = false;

	public AchievementOfUserView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void getAchievements() {
		mIsFetchingData = true;
		Achievement.getUserGameAchievements(mUserId, mGameId, new Achievement.ListCallback() {

			@Override
			public void onSuccess(List<Achievement> achievements) {
				mIsFetchingData = false;
				// Results are appended to the list that fetchData cleared, so each refresh shows
				// only the latest answer.
				mAchievements.addAll(achievements);
				mAdapter.setShowHeader(true);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String message) {
				// Clearing the flag on failure lets the next refresh retry; the list stays empty.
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
			mUserId = intent.getStringExtra("userId");
			mGameId = intent.getStringExtra("gameId");
		}
	}

	@Override
	public void initView() {
		mAdapter = new MedalListAdapter(mActivity);
		mAdapter.setIsShowUnlocked(false);
		mAdapter.setItems(mAchievements);
		mLvAchievements = (ListView) findViewById(ResourcesUtil.getId("gcLvAchievements"));
		mLvAchievements.setAdapter(mAdapter);
		refresh();
	}

	@Override
	public void fetchData() {
		if (!mIsFetchingData) {
			mAchievements.clear();
			mAdapter.setShowHeader(false);
			mAdapter.notifyDataSetChanged();
			getAchievements();
		}
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void release() {
		super.release();
		// super.release() resets only the paging counters, and this screen does not page.
		mAchievements.clear();
		mAdapter.release();
	}
}
