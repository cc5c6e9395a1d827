/*
 * Holds its children in one horizontal strip and moves between them by scrolling itself.
 * onInterceptTouchEvent hands a gesture to onTouchEvent once it is mostly horizontal; onTouchEvent
 * drags the strip and, on release, snapToScreen starts a Scroller animation that computeScroll
 * steps frame by frame. mCurrentScreen is the state all paths share: changeScreen updates it and
 * tells the listener, and onLayout uses it to put the strip back after a size change.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, one screen wide each, and shows one at a time. A horizontal drag
 * or fling moves to the neighbouring screen; vertical moves stay with the children, so their lists
 * still scroll.
 */
public class FlipLayout extends ViewGroup {

	/**
	 * Pixels per second, matching computeCurrentVelocity(1000) below.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private int mCurrentScreen = 0;
	private OnFlingChangedListener mOnFlingChangedListener;

	/**
	 * Called only when the shown screen actually changes, with that screen's child and index.
	 */
	public interface OnFlingChangedListener {
		void onFlingChanged(View view, int screen);
	}

	public FlipLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnFlingChangedListener(OnFlingChangedListener listener) {
		mOnFlingChangedListener = listener;
	}

	/**
	 * Jumps to the screen at once. Before the first layout the width is 0, so onLayout scrolls to
	 * the recorded screen later.
	 */
	public void setToScreen(int screen) {
		// Clamped to the child range; with no children min gives -1 and max brings it back to 0.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		mScroller.forceFinished(true);
		scrollTo(screen * getWidth(), 0);
		changeScreen(screen);
	}

	private void snapToScreen(int screen) {
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int delta = screen * getWidth() - getScrollX();
		// The animation lasts one millisecond per pixel: a 360 pixel move takes 360 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		// mCurrentScreen changes when the animation starts, so the listener fires before the
		// scroll ends.
		changeScreen(screen);
		invalidate();
	}

	private void changeScreen(int screen) {
		if (screen != mCurrentScreen) {
			mCurrentScreen = screen;
			if (mOnFlingChangedListener != null) {
				mOnFlingChangedListener.onFlingChanged(getChildAt(screen), screen);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is measured to exactly the layout's own size, so each page fills the whole
		// view.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i spans i * width to (i + 1) * width: at width 360, child 2 spans 720 to 1080.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// On the first layout and on a size change the shown screen is put back in place.
		if (changed && mScroller.isFinished()) {
			// The isFinished check leaves a running snap animation alone.
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset stays true until the animation ends; each frame scrolls to its
		// position and asks for another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Takes the events over only once a move is clearly horizontal.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			// For example with a slop of 8, a move of 12 across and 5 down is taken over, while 12
			// across and 20 down is not.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
				// Resetting x here makes the first drag delta in onTouchEvent start from the point
				// of interception, not from the down event.
				mLastMotionX = ev.getX();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When a gesture is intercepted, the tracker may first see a move rather than the down.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - ev.getX());
			mLastMotionX = ev.getX();
			int maxX = (getChildCount() - 1) * getWidth();
			// The drag is clamped between the first and last screen: with 3 children at width 360,
			// scrollX stays within 0 to 720.
			scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, maxX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// A positive x velocity is a rightward swipe and goes back one screen; snapToScreen
			// clamps at either end.
			if (velocityX > SNAP_VELOCITY) {
				snapToScreen(mCurrentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToScreen(mCurrentScreen + 1);
			} else {
				// Otherwise the nearest screen wins: scrollX 200 at width 360 gives (200 + 180) /
				// 360 = 1.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			// The tracker is recycled after each gesture and obtained again on the next event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
