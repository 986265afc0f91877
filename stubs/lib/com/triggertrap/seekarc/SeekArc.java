package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the SeekArc arc gauge library (com.triggertrap.seekarc), which no registry serves.
 * Only what the app calls: inflation from XML and setSweepAngle. It draws a grey ring and, over
 * it, an arc of the set sweep clockwise from the top; like the library, it redraws on invalidate().
 */
public class SeekArc extends View {

	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcRect = new RectF();
	private int mSweepAngle;

	public SeekArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTrackPaint.setStyle(Paint.Style.STROKE);
		mTrackPaint.setColor(Color.LTGRAY);
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setColor(Color.rgb(239, 108, 0));
	}

	public void setSweepAngle(int sweepAngle) {
		mSweepAngle = sweepAngle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		mTrackPaint.setStrokeWidth(stroke);
		mArcPaint.setStrokeWidth(stroke);
		mArcRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		canvas.drawArc(mArcRect, 0, 360, false, mTrackPaint);
		canvas.drawArc(mArcRect, -90, mSweepAngle, false, mArcPaint);
	}
}
