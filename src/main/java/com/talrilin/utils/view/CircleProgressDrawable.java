/*
 * Draws a stroked arc centred in its bounds, and the arc's sweep follows the drawable level.
 * Colour, radius and stroke width are set by callers, and each change redraws.
 */
package com.talrilin.utils.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Progress as an arc around the centre of the bounds: the level (0..10000, set by Fresco) is the
 * share of the full circle, drawn clockwise from the top.
 */
public class CircleProgressDrawable extends Drawable {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mRadius;

	public CircleProgressDrawable() {
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidateSelf();
	}

	public void setRadius(int radius) {
		mRadius = radius;
		invalidateSelf();
	}

	public void setBarWidth(int barWidth) {
		mPaint.setStrokeWidth(barWidth);
		invalidateSelf();
	}

	@Override
	protected boolean onLevelChange(int level) {
		invalidateSelf();
		// Returning true reports that the drawable's look changed with the new level.
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();
		// The oval is built from the radius around the bounds' centre, not from the bounds, so the
		// arc can be smaller or larger than the drawable.
		mOval.set(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius);
		// Starts at -90 degrees (the top). Level 2500 gives 2500/10000*360 = 90 degrees, a quarter
		// arc ending at the right; level 0 draws nothing.
		canvas.drawArc(mOval, -90, getLevel() / 10000f * 360, false, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

}
