/*
 * Chooses a span count for a RecyclerView grid, starting from the count given at construction and,
 * on large screens, adding columns so each column's width stays close to the width a full-screen
 * grid with that count would have. Attaching to a window stores a weak reference to the view and
 * applies the computed count. If the view has no width yet, a one-shot global layout listener
 * recomputes the count after layout. Detaching clears the reference, so later calculations return
 * the requested count unchanged.
 */
package com.telroto.serpientes;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** Implementation of a {@link GridLayoutManager gridLayoutManager} that yields column-based grid
 *  layouts. */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the span count last applied through setSpanCount. Each recalculation starts from
     * requestedSpanCount, the count given to the constructor.
     */
    protected int spanCount;
    protected final int requestedSpanCount;
    /**
     * Starts empty, and while empty calculateSpanCount returns its argument as is.
     */
    protected WeakReference<RecyclerView> viewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        requestedSpanCount = spanCount;
    }

    /**
     * Example on a large screen: screen width 1200 and spansOnDemand 3 give a target of 400; with
     * a view width of 1200, 3 columns differ by 0 and become the best, then 4 columns (300 wide)
     * differ by 100, which exceeds the previous 0, so the loop stops and 3 is returned.
     */
    protected final int calculateSpanCount(int spansOnDemand) {
        RecyclerView recyclerView = viewRef.get();

        if (recyclerView == null) {
            return spansOnDemand;
        }

        int indexDelta;

        // A zero width means the view has not been laid out, so the count is deferred; each such
        // call registers another listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));

            return spansOnDemand;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / spansOnDemand;
            int columnsOnDemand = spansOnDemand;
            int bestDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;

            // Try up to eight extra columns and stop once the column width moves away from the target
            for (indexDelta = 0; indexDelta < 9; indexDelta++) {
                int columns = spansOnDemand + indexDelta;

                int columnWidthForCols = width / columns;
                int currDifference = Math.abs(columnWidthForCols - targetColumnWidth);

                // The strict comparison keeps the smaller column count when two counts tie.
                if (currDifference < bestDifference) {
                    columnsOnDemand = columns;
                    bestDifference = currDifference;
                } else if (currDifference > previousDifference) {
                    break;
                }

                previousDifference = currDifference;
            }

            return columnsOnDemand;
        } else {
            return spansOnDemand;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        viewRef = new WeakReference<>(view);
        // Always starts from requestedSpanCount, not the current count, so repeated attaches do
        // not compound extra columns.
        setSpanCount(calculateSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        viewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Unregisters first so the update runs once per registration; the removal method was
            // renamed in API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();

            // If the view was detached before layout, viewRef is empty and the requested count is
            // applied unchanged.
            layoutManager.setSpanCount(calculateSpanCount(requestedSpanCount));
        }
    }
}
