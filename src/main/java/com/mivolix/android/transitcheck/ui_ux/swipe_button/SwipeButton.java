/*
 * Slide-to-confirm control: a rounded track with a centred label and a draggable icon that starts
 * at its left edge. A touch listener on the whole control moves the icon under the finger, keeps
 * it between the left edge and the right end, and fades the label as the icon advances. On
 * release, the registered OnSwipeListener is notified if the icon's right edge is within 1% of the
 * control's right end; otherwise animateBackToStart slides the icon home and restores the label.
 * collapseIcon animates the icon back to a saved width and drawable and clears the swiping flag.
 */
package com.mivolix.android.transitcheck.ui_ux.swipe_button;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivolix.android.safefleet.R;

public class SwipeButton extends RelativeLayout
{
	public interface OnSwipeListener
	{
		void onSwiped();
	}

	/**
	 * The icon's x is recorded here during a move while this is still 0. It bounds the left side
	 * of the drag range.
	 */
	private float touchStartX;
	private TextView label;
	private OnSwipeListener callback;
	private ImageView swipeIcon;
	private Drawable icon;
	private boolean swiping;
	/**
	 * The icon width is saved on each non-swiping release, and collapseIcon animates back to it.
	 */
	private int iconWidth;

	public SwipeButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context)
	{
		RelativeLayout labelWrapper = new RelativeLayout(context);
		RelativeLayout.LayoutParams labelWrapperLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The wrapper fills the control and carries the rounded track background that the label
		// sits on.
		labelWrapperLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		labelWrapper.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_rounded));
		addView(labelWrapper, labelWrapperLp);

		//region label
		label = new TextView(context);
		RelativeLayout.LayoutParams labelLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		labelLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		labelLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		labelLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		label.setTextSize(18);
		label.setTextColor(Color.WHITE);
		label.setPadding(16, 16, 16, 16);

		labelWrapper.addView(label, labelLp);
		//endregion

		//region swipeIcon
		swipeIcon = new ImageView(context);

		icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_cancel);
		ContextCompat.getDrawable(getContext(), R.drawable.ic_cancel);

		swipeIcon.setImageDrawable(icon);

		swipeIcon.setAdjustViewBounds(true);
		// These maximums take effect only because adjustViewBounds is true above; they cap the
		// icon at 200 by 200 px.
		swipeIcon.setMaxWidth(200);
		swipeIcon.setMaxHeight(200);
		swipeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		swipeIcon.setPadding(10, 10, 10, 10);

		RelativeLayout.LayoutParams swipeIconLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		swipeIconLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		swipeIconLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		swipeIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_button));

		// Added after the wrapper, so the icon draws above the track and the label.
		addView(swipeIcon, swipeIconLp);
		//endregion

		this.setOnTouchListener(getButtonTouchListener());
	}

	private View.OnTouchListener getButtonTouchListener()
	{
		return this::onTouch;
	}

	private boolean onTouch(View v, MotionEvent event)
	{
		// The listener is attached to this control, so event.getX is in this control's coordinates
		// and compares directly with the icon's x and getWidth().
		switch (event.getAction())
		{
			// DOWN is consumed (true is returned below) so that the MOVE and UP events of the same
			// gesture keep arriving.
			case MotionEvent.ACTION_DOWN:
				//Nothing
				break;
			case MotionEvent.ACTION_MOVE:
				//Remember the slider's starting position
				if (this.touchStartX == 0)
				{
					this.touchStartX = swipeIcon.getX();
				}

				//If the touch is beyond the left edge offset the icon by half of it's width
				if (event.getX() > this.touchStartX + swipeIcon.getWidth() / 2 &&
						event.getX() + swipeIcon.getWidth() / 2 < getWidth())
				{
					// Centres the icon on the finger. Example: with a 1000 px control, a 100 px
					// icon and the finger at 400, x becomes 350. The getWidth() / 2 in the
					// conditions is integer division.
					swipeIcon.setX(event.getX() - swipeIcon.getWidth() / 2.0f);

					//Fade out the label
					float labelalpha = 1 - (swipeIcon.getX() + swipeIcon.getWidth()) * 1.3f / this.getWidth();
					// Continuing the example, alpha is 1 - (350 + 100) * 1.3 / 1000 = 0.415. It
					// reaches 0 once the icon's right edge passes about 769 px.
					label.setAlpha(labelalpha);
				}

				//If the touch is beyond the right edge offset the icon by half of it's width
				if (event.getX() + swipeIcon.getWidth() / 2 > getWidth() &&
						swipeIcon.getX() + swipeIcon.getWidth() / 2 < getWidth())
				{
					// Pins the icon flush with the right end when the finger runs past it, so a
					// fast drag still lands at width - iconWidth (900 in the example).
					swipeIcon.setX(getWidth() - swipeIcon.getWidth());
				}

				//If the touch moves past the left edge reset back to start
				if (event.getX() < swipeIcon.getWidth() / 2 &&
						swipeIcon.getX() > 0)
				{
					// Snaps the icon back to x = 0 when the finger comes within half an icon width
					// of the left edge.
					swipeIcon.setX(0);
				}

				break;
			case MotionEvent.ACTION_UP:
				if (swiping)
				{
					//If we are swiping reset everything
					collapseIcon();
				}
				else
				{
					//Width to restore when collapsing
					this.iconWidth = swipeIcon.getWidth();

					//Are we all the way to the right?
					if ((swipeIcon.getX() + swipeIcon.getWidth()) > getWidth() * .99)
					{
						if (callback != null)
						{
							//Notify the listener
							callback.onSwiped();
						}
					}
					else
					{
						animateBackToStart();
					}
				}
					break;
			default:
				// Other actions, such as ACTION_CANCEL, are not consumed and leave the icon where
				// it was.
				return false;
		}
		return true;
	}

    private void animateBackToStart()
    {
        // Slides from the current x to 0 over 200 ms. The label's alpha animator has no duration
        // set, so it uses the animator default; the set starts both together.
        ValueAnimator slideBackToStartAnimator = ValueAnimator.ofFloat(swipeIcon.getX(), 0);
        slideBackToStartAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // onPositionUpdate reads the value from slideBackToStartAnimator, which is the same object
        // passed in as valueAnimator.
        slideBackToStartAnimator.addUpdateListener(valueAnimator -> onPositionUpdate(slideBackToStartAnimator, valueAnimator));
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(label, "alpha", 1);
        slideBackToStartAnimator.setDuration(200);
        AnimatorSet collapseSet = new AnimatorSet();
        collapseSet.playTogether(alphaAnimator, slideBackToStartAnimator);
        collapseSet.start();
    }

    private void collapseIcon()
	{
		// Animates the icon's layout width from its current width to the width saved on the last
		// non-swiping release.
		ValueAnimator progressWidthAnimator = ValueAnimator.ofInt(swipeIcon.getWidth(), this.iconWidth);
		progressWidthAnimator.addUpdateListener(valueAnimator -> onWidthUpdate(progressWidthAnimator, valueAnimator));
		progressWidthAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				// The flag is cleared only when the width animation ends, and then the stored
				// drawable is put back on the icon.
				SwipeButton.this.swiping = false;
				swipeIcon.setImageDrawable(icon);
			}
		});
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(label, "alpha", 1);
		// The position resets at once, not animated, while the width and the label alpha animate
		// together.
		swipeIcon.setX(0);
		AnimatorSet collapseSet = new AnimatorSet();
		collapseSet.playTogether(alphaAnimator, progressWidthAnimator);
		collapseSet.start();
	}

	private void onWidthUpdate(ValueAnimator progressWidthAnimator, ValueAnimator valueAnimator)
	{
		ViewGroup.LayoutParams layoutParams = swipeIcon.getLayoutParams();
		// Writing the width into the layout params and setting them back makes the icon re-layout
		// on each frame.
		layoutParams.width = (Integer) progressWidthAnimator.getAnimatedValue();
		swipeIcon.setLayoutParams(layoutParams);
	}

	private void onPositionUpdate(ValueAnimator animation, ValueAnimator valueAnimator)
	{
		float newLeftPosition = (Float) animation.getAnimatedValue();
		swipeIcon.setX(newLeftPosition);
	}

	/**
	 * Null is accepted, since onTouch checks callback before notifying it.
	 */
	public void setCallback(OnSwipeListener listener)
	{
		callback = listener;
	}

	public void setText(String labelTextValue)
	{
        label.setText(labelTextValue);
	}
}
