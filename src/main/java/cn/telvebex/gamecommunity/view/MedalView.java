/*
 * Shows the current user's achievements either as a full list, whose rows open the players who
 * earned each one, or, through initView(true), as a dialog list of the unlocked ones, whose rows
 * set the user's title. In both modes refresh clears both lists and calls getMyMedals, which fills
 * mMedals with every returned achievement and mUnLockMedals with the unlocked ones, and stores
 * them in the local database with type 1. showAsDialog wraps this view in an AlertDialog, which
 * the title handler dismisses after a successful change.
 */
package cn.telvebex.gamecommunity.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.MedalListAdapter;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.CurrentUser;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class MedalView extends BaseView {
	private MedalListAdapter mAdapterMedal;
	private AlertDialog mDialog;
	private ListView mLvMedals;

	/**
	 * Every returned achievement; the adapter reads this list in full-list mode.
	 */
	private List<Achievement> mMedals = new ArrayList<Achievement>();
	/**
	 * The unlocked subset, read by the adapter in dialog mode; both lists are filled from the same
	 * reply.
	 */
	private List<Achievement> mUnLockMedals = new ArrayList<Achievement>();

	private boolean mIsFetchingData = false;

	/**
	 * Taken from the main instance when this view is created; the title handler writes the new
	 * title into this object.
	 */
	private CurrentUser mCurrentUser = GameCommunityMain.getInstance().getCurrentUser();

	public MedalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MedalView(Context context) {
		super(context);
	}

	private void getMyMedals() {
		mIsFetchingData = true;
		// No page arguments are passed or returned, so a single reply fills both lists.
		Achievement.getUserMedals(null, new Achievement.ListCallback() {

			@Override
			public void onSuccess(List<Achievement> medals) {
				mIsFetchingData = false;
				// Example: a reply of 10 achievements with 3 unlocked gives mMedals 10 entries and
				// mUnLockMedals 3.
				for (Achievement achievement : medals) {
					if (achievement.isUnlocked()) {
						mUnLockMedals.add(achievement);
					}
				}
				// saveMedals sets the type on these same objects, so the lists hold the objects as
				// they were saved.
				saveMedals(medals);
				mMedals.addAll(medals);
				mAdapterMedal.setShowHeader(true);
				mAdapterMedal.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String msg) {
				mIsFetchingData = false;
				Util.showMessage(mActivity, msg);
				mAdapterMedal.setShowHeader(true);
				mAdapterMedal.notifyDataChanged(true);
			}
		});
	}

	private void updateUserTitle() {
		// Replaces the list's item listener, so only one of the two row behaviours is active at a
		// time.
		mLvMedals.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Achievement medal = (Achievement) parent.getItemAtPosition(position);
				// A null item sends no request and shows no progress dialog.
				if (medal != null) {
					Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
					User.setTitle(medal.getAchievementId(), new User.SetTitleCallback() {

						@Override
						public void onSuccess(String msg) {
							Util.closeProgressDialog();
							Util.showMessage(mContext, msg);
							// mDialog is set only by showAsDialog; when the view is not shown that
							// way it stays null and this step is skipped.
							if (mDialog != null && mDialog.isShowing()) {
								mDialog.dismiss();
							}
							// The local user object takes the new title after the server accepts
							// it, before the profile screen is updated.
							mCurrentUser.setUserTitle(medal.getTitle());
							// Only when hosted in the child activity is that activity's current
							// view treated as the profile view and given the new title.
							if (mActivity instanceof CommunityChildActivity) {
								// 修改用户资料界面的称号显示
								UserProfileView userProfileView = (UserProfileView) ((CommunityChildActivity) mActivity).mCurrentView;
								userProfileView.updateUserTitle(medal.getTitle());
							}
						}

						@Override
						public void onFailure(String msg) {
							Util.closeProgressDialog();
							Util.showMessage(mContext, msg);
						}
					});
				}
			}
		});
	}

	private void viewPlayersMedals() {
		mLvMedals.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Achievement achievement = (Achievement) parent.getItemAtPosition(position);
				if (achievement != null) {
					// Opens the medal-player screen; MedalPlayerView.initData reads the
					// "achievementId" extra set here.
					Intent intent = new Intent(mActivity, CommunityChildActivity.class);
					intent.putExtra("viewKey", "MEDAL_PLAYER");
					intent.putExtra("achievementId", achievement.getAchievementId());
					mActivity.startActivity(intent);
				}
			}
		});
	}

	@Override
	public void fetchData() {
		if (!mIsFetchingData) {
			mMedals.clear();// 请求第一页时先清空列表
			// Both lists are cleared because the reply refills both, whichever one the adapter
			// shows.
			mUnLockMedals.clear();
			mAdapterMedal.setShowHeader(false);// 先不显示列表页尾
			mAdapterMedal.notifyDataSetChanged();
			getMyMedals();// 请求第一页的数据
		}
	}

	@Override
	public void initView() {
		initView(false);
	}

	/**
	 * isDialog chooses which list the adapter reads and which click behaviour is installed; the
	 * refresh at the end starts the load in both modes.
	 */
	public void initView(boolean isDialog) {
		mLvMedals = (ListView) findViewById(ResourcesUtil.getId("gcLvMedals"));
		mAdapterMedal = new MedalListAdapter(mActivity);
		if (isDialog) {// 显示已解锁的成就
			mAdapterMedal.setItems(mUnLockMedals);
			mAdapterMedal.setIsShowUnlocked(true);
			mLvMedals.setAdapter(mAdapterMedal);
			updateUserTitle();
		} else {
			mAdapterMedal.setItems(mMedals);
			mAdapterMedal.setIsShowUnlocked(false);
			mLvMedals.setAdapter(mAdapterMedal);
			viewPlayersMedals();
		}
		refresh();
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void release() {
		mMedals.clear();
		mAdapterMedal.release();
	}

	/**
	 * 保存我获得的成就至本地数据库
	 */
	public void saveMedals(List<Achievement> medals) {
		for (Achievement achievement : medals) {
			// Every achievement is marked with type 1 before it is written to the database.
			achievement.setType(1);
			DBHelper.getHelper(mActivity).saveAchievement(achievement);
		}
	}

	public void showAsDialog(Context context) {
		// This view becomes the dialog's content. The dialog is cancelable, and mDialog is kept so
		// the title handler can dismiss it.
		mDialog = new AlertDialog.Builder(context).setTitle(ResourcesUtil.getString("gc_medal_mine")).setView(this)
				.setCancelable(true).create();
		mDialog.show();
	}
}
