/*
 * Base class for every community screen. It records the app id and the logged-in user when it is
 * built, and holds the paging counters that paged subclasses update from server answers and check
 * in getNextPage. Subclasses supply fetchData and refresh, and release() resets the counters.
 * getStatus can restore saved paging state for a filtered list from DBHelper.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.CurrentUser;

/**
 * A community screen, the root of a layout inflated by name. The activity calls setActivity,
 * initData (child activity only), initView and setTitleText in that order.
 */
public abstract class BaseView extends LinearLayout {

	protected Context mContext;
	/**
	 * Set by setActivity after construction, so it is still null inside the constructor.
	 */
	protected BaseActivity mActivity;
	/**
	 * Both ids are read once in init; a login after the view is built does not change them.
	 */
	protected String mCurrentGameId;
	protected String mCurrentUserId;

	// Paging of the screen's list: nothing is loaded yet, and -1 means no row is visible.
	protected int mPageCount = 0;
	protected int mCurrentPage = 0;
	protected int mPosition = -1;
	protected long mTotalRows = 0;

	private String mTitleText;

	public BaseView(Context context) {
		super(context);
		init(context);
	}

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		// The app id is used as the current game id.
		mCurrentGameId = GameCommunityMain.getInstance().getAppID();
		// The login, register and nested-games screens are built before anyone has logged in.
		CurrentUser user = GameCommunityMain.getInstance().getCurrentUser();
		mCurrentUserId = user == null ? null : user.getUserId();
	}

	public void setActivity(BaseActivity activity) {
		mActivity = activity;
	}

	/**
	 * Reads the screen's arguments from the launching intent, which may be null. Nothing by default.
	 */
	public void initData(Intent intent) {
	}

	/**
	 * Looks up the child views. Screens set up by a typed initView(...) keep this default, which
	 * does nothing.
	 */
	public void initView() {
	}

	public abstract void fetchData();

	public abstract void refresh();

	/**
	 * Frees the screen's data; the paging state starts over.
	 */
	public void release() {
		mPageCount = 0;
		mCurrentPage = 0;
		mPosition = -1;
		mTotalRows = 0;
	}

	/**
	 * Called when the screen's activity resumes, before refresh(). Nothing by default.
	 */
	public void onResume() {
	}

	/**
	 * Receives the result code and data of an activity this screen started. Nothing by default.
	 */
	public void onViewResult(int resultCode, Intent data) {
	}

	/**
	 * Loads the next page of a paged list. Screens without paging keep this default, which does
	 * nothing.
	 */
	public void getNextPage() {
	}

	/**
	 * Loads the saved paging state of the list stored under filterKey; keeps the current one when
	 * none is saved.
	 */
	protected void getStatus(Context context, String filterKey) {
		// getListStatus gives the current page and the page count in that order, or null when
		// nothing is stored under the key.
		int[] status = DBHelper.getHelper(context).getListStatus(filterKey);
		if (status != null) {
			// For example, a saved {2, 5} resumes at page 2 of 5, so the next page requested is 3.
			mCurrentPage = status[0];
			mPageCount = status[1];
		}
	}

	public void setTitleText(String title) {
		mTitleText = title;
	}

	public String getTitleText() {
		return mTitleText;
	}
}
