package com.callavex.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens and closes a collapsible section by animating its height, and sets the section's arrow
 * image. expand ends with the content VISIBLE and collapse with it GONE, which is what the
 * callers test to choose the next action.
 */
public class AnimationManagement
{
	private static final long DURATION = 250;

	private final Map<View, ValueAnimator> mRunning = new HashMap<View, ValueAnimator>();

	public void expand(final LinearLayout content, ImageView arrow, int arrowDrawableRes)
	{
		arrow.setImageResource(arrowDrawableRes);
		int width = ((View) content.getParent()).getWidth();
		content.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		content.getLayoutParams().height = 0;
		content.setVisibility(View.VISIBLE);
		animateHeight(content, 0, content.getMeasuredHeight(), View.VISIBLE);
	}

	public void collapse(final LinearLayout content, ImageView arrow, int arrowDrawableRes)
	{
		arrow.setImageResource(arrowDrawableRes);
		animateHeight(content, content.getHeight(), 0, View.GONE);
	}

	/**
	 * At the end the content gets its final visibility and its wrap_content height back. A new
	 * animation of the same content cancels the running one, so the last call decides.
	 */
	private void animateHeight(final LinearLayout content, int from, int to, final int endVisibility)
	{
		ValueAnimator running = mRunning.get(content);
		if (running != null)
		{
			running.cancel();
		}
		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				content.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				content.requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			private boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator animation)
			{
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (!mCancelled)
				{
					content.setVisibility(endVisibility);
					content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					content.requestLayout();
				}
			}
		});
		mRunning.put(content, animator);
		animator.start();
	}
}
