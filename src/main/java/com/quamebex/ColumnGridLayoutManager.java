/*
 * Grid layout manager that raises the column count on large screens so cells stay near a target
 * width. On attach it keeps a weak reference to the RecyclerView and recomputes the span count
 * from the suggested count. If the view has no width yet, a one-shot global layout listener
 * repeats the computation after layout. Outside setSpanCount calls change the suggestion, while
 * computed counts go straight to the superclass.
 */
package com.quamebex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so a detached RecyclerView is not held; reset to an empty reference on detach so
     * computeSpanCount falls back to the suggestion.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The suggested count, kept in step with every outside setSpanCount call. Computed counts are
     * set through the superclass, so each recompute starts from the suggestion.
     */
    protected int spanCount;


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // An empty reference rather than null lets computeSpanCount call get() before any attach.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Calls the superclass directly so the computed count does not overwrite the stored
        // suggestion.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Picks the span count whose cell width is closest to the screen width divided by the suggested span count.
     *
     * @param suggestedSpanCount span count to start from
     * @return actual spanCount
     */
    protected final int computeSpanCount(int suggestedSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return suggestedSpanCount;

        // A width of zero means the view is not measured yet, so the listener retries after
        // layout.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return suggestedSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Example: screen 1000 and suggestion 2 give ideal 500; with recycler width 1600, span
            // 2 gives 800 (off 300), 3 gives 533 (off 33), 4 gives 400 (off 100), which is worse,
            // so 3 wins.
            int ideal = DisplayUtils.getScreenWidth(context) / suggestedSpanCount;
            int lastDistance = Integer.MAX_VALUE;
            int bestSpanCount = suggestedSpanCount;
            // Tries at most nine counts, from suggested to suggested+8; an equal distance neither
            // updates nor stops the search.
            for (int extra = 0; extra < 9; extra++) {
                int spanCount = suggestedSpanCount + extra;
                int cellWidth = recyclerViewWidth / spanCount;
                int distance = Math.abs(cellWidth - ideal);
                if (distance < lastDistance) {
                    lastDistance = distance;
                    bestSpanCount = spanCount;
                } else if (distance > lastDistance) {    // getting worse, stop searching
                    break;
                }
            }
            return bestSpanCount;

        } else {
            return suggestedSpanCount;
        }
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener fires once; below API 16 only the older method name
            // exists.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Reads the current suggestion, so a setSpanCount made while waiting is used; a
            // still-zero width registers a new listener.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
