/*
 * Builds a screen where the user picks recipients and writes a message to share a game. initData
 * must run before initView: it takes the game id, name and detail URL from the launching intent,
 * falling back to the current game id and the app name. initView then fills a missing URL from the
 * local database or, failing that, a network lookup that redraws the title and caches the game.
 * Recipients arrive through onViewResult from a user-search child activity. The share button sends
 * the recipient ids and the text, and clears the form on success.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.callback.SimpleCallback;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.Game;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

public class ShareCreateView extends BaseView {

	private String mGameId;
	private String mGameName;
	private String mGameUrl;
	private EditText mEdtShareTo;
	private EditText mEdtContent;
	private TextView mTvShareTitle;
	private String mIdsShareTo;
	private String mNamesShareTo;

	public ShareCreateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Network fallback for the detail URL. On failure it shows the message and closes the whole
	 * activity. A null game on success leaves the title as it was first drawn.
	 */
	private void refreshGameInfo() {
		Game.getGameInfo(mGameId, new Game.LoadCallback() {

			@Override
			public void onFailure(String message) {
				Util.showMessage(mActivity, message);
				mActivity.finish();
			}

			@Override
			public void onSuccess(Game game) {
				if (game != null) {
					mGameUrl = game.getGameDetailsUrl();
					refreshShareTitle();
					// Caching the game lets later opens find the URL in the database and skip this
					// lookup.
					DBHelper.getHelper(mActivity).saveGame(game);
				}
			}

		});
	}

	/**
	 * The title is the resource template with the AlertInfoType1 name appended, then formatted.
	 * Without a URL only the game name is passed. With a URL the AlertInfoType2 name is appended
	 * too, and the URL is passed as a second format argument.
	 */
	private void refreshShareTitle() {
		Category alertInfoType1 = GameCommunityMain.sCategory.get("AlertInfoType1");
		Category alertInfoType2 = GameCommunityMain.sCategory.get("AlertInfoType2");
		if (TextUtils.isEmpty(mGameUrl)) {
			String shareContentStr = mActivity.getString(ResourcesUtil.getString("gc_share_content"));
			shareContentStr += alertInfoType1.getName();
			mTvShareTitle.setText(String.format(shareContentStr, mGameName));
		} else {
			String shareContentStr = mActivity.getString(ResourcesUtil.getString("gc_share_content"));
			shareContentStr += alertInfoType1.getName();
			shareContentStr += alertInfoType2.getName();
			mTvShareTitle.setText(String.format(shareContentStr, mGameName, mGameUrl));
		}
	}

	@Override
	public void initData(Intent intent) {
		// This default holds when the intent is null; an empty gameId extra falls back to it as
		// well.
		mGameId = mCurrentGameId;
		if (intent != null) {
			mGameId = intent.getStringExtra("gameId");
			mGameId = TextUtils.isEmpty(mGameId) ? mCurrentGameId : mGameId;
			mGameName = intent.getStringExtra("gameName");
			mGameName = TextUtils.isEmpty(mGameName) ? GameCommunityMain.getInstance().getAppName() : mGameName;
			mGameUrl = intent.getStringExtra("gameUrl");
		}
	}

	@Override
	public void fetchData() {}

	@Override
	public void initView() {
		mEdtShareTo = (EditText) findViewById(ResourcesUtil.getId("gcEdtShareTo"));
		mEdtContent = (EditText) findViewById(ResourcesUtil.getId("gcEdtShareContent"));
		mTvShareTitle = (TextView) findViewById(ResourcesUtil.getId("gcTvShareTitle"));
		// Runs before the first title render so a cached URL shows at once. On the network path
		// the title is drawn now without a URL and drawn again when the lookup returns.
		if (TextUtils.isEmpty(mGameUrl)) {
			Game game = DBHelper.getHelper(mActivity).getGameById(mGameId);
			if (game != null && !TextUtils.isEmpty(game.getGameDetailsUrl())) {
				mGameUrl = game.getGameDetailsUrl();
			} else {
				refreshGameInfo();
			}
		}
		refreshShareTitle();

		// On finger lift this opens user search, passing the ids already chosen and a count of 5.
		// Returning false lets the EditText still handle the touch itself.
		mEdtShareTo.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(mActivity, CommunityChildActivity.class);
					intent.putExtra("viewKey", "SEARCH_USER");
					intent.putExtra("userFuncType", 1);
					intent.putExtra("userIds", mIdsShareTo);
					intent.putExtra("searchUserCount", 5);
					mActivity.startActivityForResult(intent, 11);
				}
				return false;
			}
		});

		final Button btnShare = (Button) findViewById(ResourcesUtil.getId("gcBtnShare"));
		btnShare.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (TextUtils.isEmpty(mIdsShareTo)) {
					Util.showMessage(mActivity, ResourcesUtil.getString("gc_share_to_is_not_null"));
					return;
				}
				if (TextUtils.isEmpty(mEdtContent.getText().toString())) {
					Util.showMessage(mActivity, ResourcesUtil.getString("gc_share_content_is_not_null"));
					return;
				}
				// The button stays disabled until either callback re-enables it, which blocks a
				// second send while the progress dialog is up.
				btnShare.setEnabled(false);
				Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_share_sending"));
				Game.share(mGameId, mIdsShareTo, mEdtContent.getText().toString(), new SimpleCallback() {

					@Override
					public void onFailure(String message) {
						Util.closeProgressDialog();
						btnShare.setEnabled(true);
						Util.showMessage(mActivity, message);
					}

					@Override
					public void onSuccess(String message) {
						Util.closeProgressDialog();
						btnShare.setEnabled(true);
						mEdtShareTo.setText("");
						// The ids must be cleared as well as the text, because the empty-recipient
						// check above reads mIdsShareTo, not the field.
						mIdsShareTo = null;
						mNamesShareTo = null;
						mEdtContent.setText("");
						Util.showMessage(mActivity, message);
					}
				});
			}
		});

		Button btnCancel = (Button) findViewById(ResourcesUtil.getId("gcBtnCancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mActivity.finish();
			}
		});
	}

	@Override
	public void onViewResult(int resultCode, Intent data) {
		super.onViewResult(resultCode, data);
		// Only result code 11, the same number used as the request code above, is accepted, and
		// only with data. The ids feed the share call; the names are only displayed, with the
		// cursor placed at their end.
		if (resultCode == 11 && data != null) {
			mIdsShareTo = data.getStringExtra("userIds");
			mNamesShareTo = data.getStringExtra("userNames");
			mEdtShareTo.setText(mNamesShareTo);
			mEdtShareTo.setSelection(mNamesShareTo.length());
		}
	}

	@Override
	public void refresh() {}

}
