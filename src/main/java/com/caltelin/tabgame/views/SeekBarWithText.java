/*
 * A seek bar whose progress, read as milliseconds, is shown as a short duration in an attached
 * TextView that follows the thumb. Each onDraw formats the progress with getTimeText and shifts
 * the text view's left margin to centre it over the thumb. This needs setTextView and setThumb to
 * have been called.
 */
package com.caltelin.tabgame.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class SeekBarWithText extends AppCompatSeekBar {

	private static final String LOG_TAG = SeekBarWithText.class.getName();
	private Drawable mThumb;
	private TextView mTextView;
	/**
	 * Screen density, used to turn the text width into dp and back; it stays 1 if the resources
	 * cannot be read.
	 */
	private double density = 1;
	private RelativeLayout.LayoutParams lParams;

	public SeekBarWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			density = getResources().getDisplayMetrics().density;
		} catch (NullPointerException ex) {
			Log.e(LOG_TAG, "Error getting density", ex);
		}
		if (lParams == null) {
			lParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lParams.addRule(RelativeLayout.ABOVE, this.getId());
		}
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		mThumb = thumb;
	}

	public void setTextView(TextView tv) {
		mTextView = tv;
		// Adopts the text view's own layout params, which must be RelativeLayout params, so margin
		// changes in onDraw move that view.
		this.lParams = (RelativeLayout.LayoutParams) mTextView
				.getLayoutParams();
	}

	@Override
	protected synchronized void onDraw(Canvas cnvs) {
		super.onDraw(cnvs);
		if (mTextView == null) {
			return;
		}
		// Draw the text.

		int progress = getProgress();

		final Drawable thumb = getSeekBarThumb();
		final Rect bounds = thumb.getBounds();

		String progressStr = getTimeText(progress);
		mTextView.setText(progressStr);
		// Half the text width in dp, less 10 dp. With density 2 and text 100 px wide that is 15
		// dp, or 30 px, so a thumb centre at 200 gives a left margin of 170.
		double halfTextWidth = (0.5 * ((mTextView.getWidth() / density) - 20));

		lParams.setMargins(
				bounds.centerX() - (int) (halfTextWidth * density),
				this.lParams.topMargin, this.lParams.rightMargin,
				this.lParams.bottomMargin);
		mTextView.setLayoutParams(lParams);

	}

	private Drawable getSeekBarThumb() {
		return mThumb;
	}

	/**
	 * Shows at most two units, from the largest non-zero one down; seconds take a free slot even
	 * when zero. For example 90061000 gives 1 d 1 h, 3600000 gives 1 h 0 s and 0 gives 0 s.
	 */
	public static String getTimeText(long millis) {
		Interval interval = new Interval(0, millis);
		Period period = new Period(interval, PeriodType.yearMonthDayTime());

		StringBuilder sb = new StringBuilder();
		int strings = 0;

		if (period.getYears() > 0) {
			strings++;
			sb.append(period.getYears());
			sb.append(" Y ");
		}
		if (period.getMonths() > 0 && strings < 2) {
			strings++;
			sb.append(period.getMonths());
			sb.append(" M ");
		}
		if (period.getDays() > 0 && strings < 2) {
			strings++;
			sb.append(period.getDays());
			sb.append(" d ");
		}
		if (period.getHours() > 0 && strings < 2) {
			strings++;
			sb.append(period.getHours());
			sb.append(" h ");
		}
		if (period.getMinutes() > 0 && strings < 2) {
			strings++;
			sb.append(period.getMinutes());
			sb.append(" m ");
		}
		if (period.getSeconds() >= 0 && strings < 2) {
			sb.append(period.getSeconds());
			sb.append(" s ");
		}
		return sb.toString().trim();
	}

}
