/*
 * Wires three menu buttons to post a message with their index and recolours them on request; the
 * owner supplies the handler and decides when to call changeBackground. initView needs the buttons
 * already present as children, and setHandler must be called before a press, since the message
 * targets mHandler.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.telvebex.gamecommunity.utility.ResourcesUtil;

/**
 * Bottom menu bar with one button per screen: interaction, personal centre, game. A press only
 * tells the handler (what 0, the menu index in arg1); it does not flip screens itself.
 */
public class FuncMenuView extends LinearLayout {

	private static final int COLOR_SELECTED = 0xFF4996C8;
	private static final int COLOR_NORMAL = 0xFF333333;

	private Button[] mButtons;
	private Handler mHandler;
	private FlipLayout mFlipLayout;

	public FuncMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initView() {
		mButtons = new Button[] { (Button) findViewById(ResourcesUtil.getId("gcBtnMenuInteraction")),
				(Button) findViewById(ResourcesUtil.getId("gcBtnMenuPersonal")),
				(Button) findViewById(ResourcesUtil.getId("gcBtnMenuGame")) };
		for (int i = 0; i < mButtons.length; i++) {
			final int index = i;
			mButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// what is 0, arg1 is the button's index (0, 1 or 2) and arg2 is unused.
					Message.obtain(mHandler, 0, index, 0).sendToTarget();
				}
			});
		}
		// The community opens on screen 0.
		changeBackground(0);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setFlipLayout(FlipLayout flipLayout) {
		mFlipLayout = flipLayout;
	}

	/**
	 * Marks menu index as the selected one and the others as not.
	 */
	public void changeBackground(int index) {
		// Index -1, or any index out of range, leaves every button in the normal colour.
		for (int i = 0; i < mButtons.length; i++) {
			mButtons[i].setBackgroundColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
		}
	}
}
