/*
 * Builds its buttons from label resource ids and tracks which one is selected. initView replaces
 * all buttons and listeners, so setListener must come after it. click selects a tab and runs its
 * listener, and a tap reaches click only when that tab is not already selected, unless reclickable
 * is set.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A row of tabs: one button per label, the selected one marked, a click selecting the tab and
 * running its listener.
 */
public class TabView extends LinearLayout {

	private static final int COLOR_SELECTED = Color.rgb(0x2e, 0x7d, 0x32);

	private static final int COLOR_NORMAL = Color.rgb(0xcf, 0xd8, 0xdc);

	private Button[] mTabs;

	private View.OnClickListener[] mListeners;

	/**
	 * -1 means no tab is selected.
	 */
	private int mSelected = -1;

	private boolean mReclickable;

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void initView(int[] labels) {
		initView(labels, false);
	}

	/**
	 * @param reclickable whether a click on the selected tab runs its listener again
	 */
	public void initView(int[] labels, boolean reclickable) {
		mReclickable = reclickable;
		removeAllViews();
		mTabs = new Button[labels.length];
		// Listeners start null; a tab without one is only highlighted when clicked.
		mListeners = new View.OnClickListener[labels.length];
		for (int i = 0; i < labels.length; i++) {
			final int index = i;
			mTabs[i] = new Button(getContext());
			mTabs[i].setText(labels[i]);
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (index != mSelected || mReclickable)
						click(index);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			addView(mTabs[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Resets the selection to none and paints every tab in the normal colours.
		select(-1);
	}

	public void setListener(int index, View.OnClickListener listener) {
		mListeners[index] = listener;
	}

	/**
	 * Runs the listener even for the tab already selected; only taps are filtered.
	 */
	public void click(int index) {
		select(index);
		if (mListeners[index] != null)
			mListeners[index].onClick(mTabs[index]);
	}

	private void select(int index) {
		mSelected = index;
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setBackgroundColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
			mTabs[i].setTextColor(i == index ? Color.WHITE : Color.BLACK);
		}
	}
}
