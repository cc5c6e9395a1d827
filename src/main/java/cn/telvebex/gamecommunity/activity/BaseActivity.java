/*
 * Wraps every community screen's layout in a vertical LinearLayout under an inflated title bar,
 * and keeps a static list of the live instances. onCreate records the screen width and registers
 * the instance; setContentView builds the title bar and shows the stored title and mode again;
 * initTitle and setTitleText change them afterwards. On an orientation change the width is
 * refreshed, and in landscape only the whole content view is rebuilt from the stored layout id.
 * finish, release and onDestroy all remove the instance from the shared list, so exit() reaches
 * only activities still in it.
 */
package cn.telvebex.gamecommunity.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the community activities. The content view is set under the SDK's own title bar
 * (layout gc_title_bar), and every open instance is kept so that exit() can close them all.
 */
public class BaseActivity extends Activity {

	/**
	 * Shared by every subclass; an instance stays referenced here until release() or onDestroy
	 * removes it.
	 */
	private static final List<BaseActivity> sActivities = new ArrayList<BaseActivity>();

	/**
	 * Display width in pixels, read again on every configuration change for subclasses to size
	 * their views.
	 */
	protected int mScreenWidth;

	/**
	 * Zero until setContentView runs; onUIResetedWhenLandscape inflates this id again.
	 */
	private int mLayoutResId;
	private View mTitleBar;
	private TextView mTvTitle;
	private Button mBtnBack;
	private Button mBtnHelp;
	/**
	 * Kept with mTitleMode so that a rebuilt title bar shows the same title and buttons.
	 */
	private String mTitle;
	private int mTitleMode;

	/**
	 * Finishes every open community activity. The caller may still use its own instance after.
	 */
	public static void exit() {
		// Iterates over a copy because finish() calls release(), which removes from sActivities;
		// iterating the live list would throw ConcurrentModificationException.
		for (BaseActivity activity : new ArrayList<BaseActivity>(sActivities)) {
			activity.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is the SDK's own, so the window's title or action bar is turned off.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		sActivities.add(this);
	}

	/**
	 * Puts the layout below the title bar and keeps its id, so the landscape reset can set it
	 * again. The title and mode set before are shown again on the new title bar.
	 */
	@Override
	public void setContentView(int layoutResID) {
		mLayoutResId = layoutResID;
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mTitleBar = inflater.inflate(ResourcesUtil.getLayout("gc_title_bar"), root, false);
		root.addView(mTitleBar);
		// Height 0 with weight 1 makes the content fill whatever height the title bar leaves.
		root.addView(inflater.inflate(layoutResID, root, false),
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// Each call builds a new root, so views looked up before it belong to the discarded tree
		// and must be found again.
		super.setContentView(root);
		mTvTitle = (TextView) mTitleBar.findViewById(ResourcesUtil.getId("gcTvTitleText"));
		mBtnBack = (Button) mTitleBar.findViewById(ResourcesUtil.getId("gcBtnTitleBack"));
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBtnHelp = (Button) mTitleBar.findViewById(ResourcesUtil.getId("gcBtnTitleHelp"));
		mBtnHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaseActivity.this, CommunityChildActivity.class);
				intent.putExtra("viewKey", "SYSTEM_HELP");
				startActivity(intent);
			}
		});
		// On the first call mTitle is null and mTitleMode is 0, so the bar shows with no text and
		// neither button until initTitle is called.
		initTitle(mTitle, mTitleMode);
	}

	/**
	 * Mode 1 is the main screen (title and help button), 2 a child screen (title and back button),
	 * 3 the login screen (no title bar). The title may be null.
	 */
	protected void initTitle(String title, int mode) {
		// Must run after setContentView, since before it mTitleBar and the buttons are null.
		// Example: mode 2 shows the bar and the back button and hides help; any mode other than 1,
		// 2 or 3 shows only the bar and title.
		mTitleMode = mode;
		mTitleBar.setVisibility(mode == 3 ? View.GONE : View.VISIBLE);
		mBtnBack.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
		mBtnHelp.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
		setTitleText(title);
	}

	public void setTitleText(String title) {
		mTitle = title;
		mTvTitle.setText(title);
	}

	public String getCurrentGameId() {
		return GameCommunityMain.getInstance().getAppID();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every orientation other than landscape, including undefined, takes the portrait branch.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			onUIResetedWhenLandscape();
		} else {
			onUIResetedWhenPortrait();
		}
	}

	/**
	 * Sets the content view again (a landscape variant of the layout then applies). Subclasses
	 * look their containers up again after this and re-attach their views.
	 */
	protected void onUIResetedWhenLandscape() {
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		setContentView(mLayoutResId);
	}

	/**
	 * Keeps the content view: the subclasses re-attach nothing here. Only the width follows.
	 */
	protected void onUIResetedWhenPortrait() {
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Runs once when the activity finishes; subclasses free their views and caches here.
	 */
	protected void release() {
		sActivities.remove(this);
	}

	@Override
	public void finish() {
		// isFinishing() is false on the first call, so release() runs only once even if finish()
		// is called again.
		if (!isFinishing()) {
			release();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// CommunityActivity's release() does not call super, so the instance is dropped here too.
		sActivities.remove(this);
	}
}
