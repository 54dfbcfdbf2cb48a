/*
 * A GridLayoutManager that can replace the requested span count with the count whose column width
 * lies nearest a reference column width taken from ScreenUtils. The requested count is kept in
 * spanCount through setSpanCount. Recomputes on attach, and after the first layout when the width
 * is still 0, pass only the adapted count to the superclass. The RecyclerView is held weakly from
 * attach to detach.
 */
package com.Quatatix.DJAlokSongFF577;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The span count asked for; each recompute starts from it, not from an adapted count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * A one-shot listener that removes itself before recomputing from the requested count. The SDK
     * check picks the removal method available on the running version.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Falls back to the requested count when no view is attached, adaptive columns are off, or the
     * width is unknown. Upward from the requested count, it tries up to 9 counts and stops once a
     * width difference grows. Example: reference 1080, 2 requested gives an ideal of 540. A
     * 1600-wide view gives 800 (diff 260), then 533 (diff 7), then 400 (diff 140, stop), so 3
     * columns.
     */
    protected final int computeSpanCount(int recommendedColumns) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return recommendedColumns;
        }

        // width not known yet, recompute once the view has been laid out
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return recommendedColumns;
        }
        Context c = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(c)) {
            int recyclerViewWidth = recyclerView.getWidth();

            // pick the column count whose width comes closest to the ideal column width
            int idealColumnWidth = ScreenUtils.getReferenceWidth(c)/recommendedColumns;
            int desiredColumns, currentDifference, previousDifference, optimalColumns;
            desiredColumns = optimalColumns = recommendedColumns;
            previousDifference = currentDifference = Integer.MAX_VALUE;
            for (int i=0; i<9; i++) {
                desiredColumns = recommendedColumns + i;
                int columnWidth = recyclerViewWidth/desiredColumns;
                currentDifference = Math.abs(columnWidth - idealColumnWidth);
                if (currentDifference < previousDifference) {
                    optimalColumns = desiredColumns;
                    previousDifference = currentDifference;
                } else if (currentDifference > previousDifference) {
                    break;
                }
            }
            return optimalColumns;
        } else {
            return recommendedColumns;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference is stored first because computeSpanCount reads it.
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference drops the detached view, so later computes return the requested
        // count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps the count asked for; the recomputes set their adapted count on super alone.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
