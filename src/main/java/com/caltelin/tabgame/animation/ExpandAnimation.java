package com.caltelin.tabgame.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view in or out by animating its bottom margin: a shown view (margin >= 0) collapses to
 * a margin of minus its height and is then hidden; a collapsed one is shown and slides back to 0.
 */
public class ExpandAnimation extends Animation {

    private final View view;
    private final ViewGroup.MarginLayoutParams params;
    private final int marginStart;
    private final int marginEnd;
    private final boolean collapse;

    public ExpandAnimation(View view, int duration) {
        setDuration(duration);
        this.view = view;
        params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginStart = params.bottomMargin;
        collapse = marginStart >= 0;
        int height = view.getHeight();
        if (height == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height = view.getMeasuredHeight();
        }
        // at least 1, so a collapsed view always reads as collapsed
        marginEnd = collapse ? -Math.max(1, height) : 0;
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        params.bottomMargin = interpolatedTime < 1f
                ? marginStart + (int) ((marginEnd - marginStart) * interpolatedTime) : marginEnd;
        if (interpolatedTime >= 1f && collapse) {
            view.setVisibility(View.GONE);
        }
        view.requestLayout();
    }
}
