/*
 * Draws a grey full ring and, over it, an arc whose sweep is progress / max of 360 degrees; init
 * must be called with the view's size before the ring shows, since the bounds start empty.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes up to max.
 */
public class CircularProgressBar extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF mBounds = new RectF();

	private int mProgress;

	private int mMax;

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Sizes the ring to the given width and height.
	 */
	public void init(int width, int height) {
		// The stroke is an eighth of the shorter side and the bounds are inset by half of it, so
		// the stroke stays inside the view: 80 x 80 gives stroke 10 and bounds 5 to 75.
		float stroke = Math.min(width, height) / 8f;
		mPaint.setStrokeWidth(stroke);
		mBounds.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2);
		invalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	public int getMax() {
		return mMax;
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setColor(Color.LTGRAY);
		canvas.drawArc(mBounds, 0, 360, false, mPaint);
		if (mMax > 0) {
			mPaint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
			// Angle -90 is the top, and progress is capped at max: 3 of 4 sweeps 270 degrees and 9
			// of 4 a full circle. mMax 0 skips the arc, which also avoids dividing by zero.
			canvas.drawArc(mBounds, -90, 360f * Math.min(mProgress, mMax) / mMax, false, mPaint);
		}
	}
}
