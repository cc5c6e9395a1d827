/*
 * Runs the same load cycle as the per-user achievements screen, but for the logged-in user. It
 * uses the mCurrentUserId and mCurrentGameId that BaseView reads at construction, so it needs no
 * initData. initView builds the list, wires the players button and starts the first fetch. Each
 * fetch clears the list, and mIsFetchingData drops any refresh that arrives while a load is
 * running.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.MedalListAdapter;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The current game's achievements for the current user, locked and unlocked. The button opens the
 * game's achievement players.
 */
public class AchievementView extends BaseView {

	private ListView mLvAchievements;
	private MedalListAdapter mAdapter;
	private List<Achievement> mAchievements = new ArrayList<Achievement>();
	private boolean mIsFetchingData = false;

	public AchievementView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void getAchievements() {
		mIsFetchingData = true;
		// Only the user id is sent; mCurrentUserId is null when nobody was logged in when the view
		// was built.
		Achievement.getUserAchievements(mCurrentUserId, new Achievement.ListCallback() {

			@Override
			public void onSuccess(List<Achievement> achievements) {
				mIsFetchingData = false;
				mAchievements.addAll(achievements);
				mAdapter.setShowHeader(true);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String message) {
				// Clearing the flag on failure lets a later refresh try again.
				mIsFetchingData = false;
				Util.showMessage(mActivity, message);
				mAdapter.setShowHeader(true);
				mAdapter.notifyDataChanged(true);
			}
		});
	}

	@Override
	public void initView() {
		mAdapter = new MedalListAdapter(mActivity);
		mAdapter.setIsShowUnlocked(false);
		mAdapter.setItems(mAchievements);
		mLvAchievements = (ListView) findViewById(ResourcesUtil.getId("gcLvAchievements"));
		mLvAchievements.setAdapter(mAdapter);
		Button btnPlayers = (Button) findViewById(ResourcesUtil.getId("gcBtnAchievementPlayer"));
		btnPlayers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, CommunityChildActivity.class);
				intent.putExtra("viewKey", "ACHIEVEMENT_OF_PLAYER");
				// The game id goes out as the "gameId" extra that AchievementPlayerView.initData
				// reads.
				intent.putExtra("gameId", mCurrentGameId);
				mActivity.startActivity(intent);
			}
		});
		refresh();
	}

	@Override
	public void fetchData() {
		if (!mIsFetchingData) {
			// The list is cleared before the request, so the adapter never mixes rows from two
			// loads.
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
		mAchievements.clear();
		mAdapter.release();
	}
}
