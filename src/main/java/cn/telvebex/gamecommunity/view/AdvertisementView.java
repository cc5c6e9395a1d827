/*
 * Rotates through the advertised games on the handler created in initView, showing each for five
 * seconds. getAdvertisementList posts the fetch to that handler, and the answer replaces the list.
 * showAd then shows the current game and schedules mShowNext, which steps the index and calls
 * showAd again. initView must run first and on the UI thread, because the Handler binds to the
 * calling thread's looper.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvebex.gamecommunity.resource.Game;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner strip that shows the advertised games one after another. It stays hidden while the list
 * is empty.
 */
public class AdvertisementView extends LinearLayout {

	private static final int SHOW_TIME = 5000;

	private ImageView mIvAdIcon;
	private TextView mTvAdName;
	private Handler mHandler;
	private List<Game> mAds = new ArrayList<Game>();
	private int mIndex = 0;
	private boolean mClosed = false;

	private Runnable mShowNext = new Runnable() {
		@Override
		public void run() {
			// The index wraps around: with three ads, index 2 steps to 0. showAd never schedules
			// this step for an empty list, so the modulo never divides by zero.
			mIndex = (mIndex + 1) % mAds.size();
			showAd();
		}
	};

	public AdvertisementView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initView() {
		mHandler = new Handler();
		mIvAdIcon = (ImageView) findViewById(ResourcesUtil.getId("gcIvAdIcon"));
		mTvAdName = (TextView) findViewById(ResourcesUtil.getId("gcTvAdName"));
		setVisibility(View.GONE);
	}

	/**
	 * Called on the activity's Timer thread, so the request and every view change go through the
	 * UI thread's handler.
	 */
	public void getAdvertisementList() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Game.getAdvertisements(new Game.GameListCallback() {
					@Override
					public void onSuccess(List<Game> games) {
						// A request that was already running when the view closed changes nothing.
						if (mClosed) {
							return;
						}
						mAds.clear();
						mAds.addAll(games);
						mIndex = 0;
						showAd();
					}

					@Override
					public void onFailure(String message) {
						// A failed fetch is only logged, and the ads already showing keep
						// rotating.
						Util.log("AdvertisementView", message);
					}
				});
			}
		});
	}

	private void showAd() {
		// Removing the pending step first keeps a single rotation timer, even when new data
		// arrives mid-cycle.
		mHandler.removeCallbacks(mShowNext);
		if (mAds.isEmpty()) {
			setVisibility(View.GONE);
			return;
		}
		Game game = mAds.get(mIndex);
		mTvAdName.setText(game.getGameName());
		// A default image is set first, and then Game.getGameIcon is asked for the real icon for
		// the same view.
		mIvAdIcon.setImageResource(Const.IMG_GAME);
		Game.getGameIcon(getContext(), game, mIvAdIcon);
		setVisibility(View.VISIBLE);
		mHandler.postDelayed(mShowNext, SHOW_TIME);
	}

	/**
	 * Stops the rotation and drops pending work. A fetch still running on the Timer thread only
	 * posts to the handler, and its answer is ignored.
	 */
	public void close() {
		// mClosed is never reset, so answers to any later getAdvertisementList call are ignored
		// too.
		mClosed = true;
		mHandler.removeCallbacksAndMessages(null);
		mAds.clear();
	}
}
