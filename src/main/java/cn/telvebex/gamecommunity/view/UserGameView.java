/*
 * Loads the whole game list with one request and shows it, with no paging and no scroll handling.
 * initView binds the adapter to mGames and refreshes; fetchData clears the list and sends the
 * request; mIsFetchingData keeps a second request from starting until an answer comes back.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import cn.telvebex.gamecommunity.adapter.GameOfUserAdapter;
import cn.telvebex.gamecommunity.resource.UserGame;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's games, loaded whole in one request.
 */
public class UserGameView extends BaseView {

	private ListView mLvGames;
	private GameOfUserAdapter mAdapter;
	private List<UserGame> mGames = new ArrayList<UserGame>();
	private boolean mIsFetchingData = false;

	public UserGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void getGames() {
		mIsFetchingData = true;
		UserGame.getUserGames(mCurrentUserId, new UserGame.UserGameListCallback() {

			@Override
			public void onSuccess(List<UserGame> games) {
				mIsFetchingData = false;
				// Added to the list object the adapter was given in initView; the clear in
				// fetchData keeps a refresh from doubling rows.
				mGames.addAll(games);
				mAdapter.setShowHeader(true);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String message) {
				// Cleared on failure too, so a later refresh can try again.
				mIsFetchingData = false;
				Util.showMessage(mActivity, message);
				mAdapter.setShowHeader(true);
				mAdapter.notifyDataChanged(true);
			}
		});
	}

	@Override
	public void initView() {
		mAdapter = new GameOfUserAdapter(mActivity);
		mAdapter.setItems(mGames);
		mLvGames = (ListView) findViewById(ResourcesUtil.getId("gcLvGames"));
		mLvGames.setAdapter(mAdapter);
		refresh();
	}

	@Override
	public void fetchData() {
		if (!mIsFetchingData) {
			mGames.clear();
			// The header stays hidden while the request is out; both callbacks show it again.
			mAdapter.setShowHeader(false);
			mAdapter.notifyDataSetChanged();
			getGames();
		}
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void release() {
		super.release();
		mGames.clear();
		mAdapter.release();
	}
}
