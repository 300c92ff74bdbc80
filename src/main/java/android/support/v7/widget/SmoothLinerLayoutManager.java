/*
 * A LinearLayoutManager whose smoothScrollToPosition uses its own LinearSmoothScroller. That
 * scroller moves at a fixed 100 ms per inch of screen and stops with the target item's centre on
 * the list's centre, not at an edge. Positions at or past the item count are logged and ignored.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;

public class SmoothLinerLayoutManager extends LinearLayoutManager {

    private static final String LOG_TAG = SmoothLinerLayoutManager.class.getName();
    private Context mContext;

    public SmoothLinerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        mContext = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, final RecyclerView.State state, final int position) {
        // Only the upper bound is checked: a position equal to or beyond the item count is logged
        // and the call does nothing.
        if (position >= getItemCount()) {
            Log.e(LOG_TAG, "Cannot scroll to " + position + ", item count is " + getItemCount());
            return;
        }

        // Own scroller: animates the scroll and centres the target item in the list.
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(mContext) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return SmoothLinerLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            // Time per pixel is 100 ms divided by the screen density, so one physical inch always
            // takes about 100 ms; at 480 dpi each pixel gets roughly 0.21 ms.
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // control speed
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }

            // Returns the shift that puts the view's midpoint on the box's midpoint and ignores
            // snapPreference; for a box of 0..1000 and a view of 100..300 it gives 500 - 200 = 300
            // pixels.
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };

        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    private static final float MILLISECONDS_PER_INCH = 100f;
}
