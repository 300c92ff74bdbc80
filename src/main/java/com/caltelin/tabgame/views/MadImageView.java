package com.caltelin.tabgame.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Custom Implementierung, welche das Zielbild unter Beibehaltung des
 * Seitenverhältnisses in das GUI Element einpasst.
 *
 * Das Bild wird nicht beschnitten.
 */
public class MadImageView extends AppCompatImageView {

	/**
	 * Das Logging Tag.
	 */
	private static final String LOG_TAG = "MadImageView";

	public MadImageView(final Context context) {
		super(context);
	}

	public MadImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MadImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		try {
			final Drawable d = getDrawable();
			if (d == null) {
				// Without a drawable the view takes no space.
				setMeasuredDimension(0, 0);
			} else {
				// For example, a 400x200 drawable has ratio 2.0. In a 300x300 spec the view ratio
				// is 1.0, so the result is 300 wide and 150 high.
				final float imageRatio = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
				// Without a usable height the view is sized by width.
				final float viewRatio = (MeasureSpec.getSize(heightMeasureSpec) == 0
						|| MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) ? 0f
						: MeasureSpec.getSize(widthMeasureSpec) / (float) MeasureSpec.getSize(heightMeasureSpec);
				if (imageRatio >= viewRatio) {
					// image to wide => size by width
					final int width = MeasureSpec.getSize(widthMeasureSpec);
					final int height = (int) (width / imageRatio);
					setMeasuredDimension(width, height);
				} else {
					// image to long => size by height
					final int height = MeasureSpec.getSize(heightMeasureSpec);
					final int width = (int) (height * imageRatio);
					setMeasuredDimension(width, height);
				}
			}
		} catch (final Exception e) {
			// If anything here throws, the view falls back to the default ImageView measurement.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
