package com.prinemex.mhlaba;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Sets the number of columns for the RecyclerView.
 * On a wide screen, picks the column count whose column width comes closest to the screen width
 * divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * Mirrors the span count through the setSpanCount override and is the base for each
     * recomputation. The adjustments made here bypass the override, so the base stays the count
     * last requested.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * spanCount must be above zero, because it is used as a divisor.
     */
    protected final int computeSpanCount(final int spanCount) {

        // Get the RecyclerView.
        RecyclerView recyclerView = recyclerViewRef.get();
        int count = spanCount;

        if (recyclerView != null) {
            // If the RecyclerView has not been laid out yet this will be zero, so add a
            // GlobalLayoutListener to calculate the right value once it has a size.
            if (recyclerView.getWidth() == 0) {
                // The listener recomputes once a width exists. Until then the count stays
                // unchanged.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            } else {
                // If wide screen.
                Context context = recyclerView.getContext();
                if (DisplayUtils.isWideScreen(context)) {
                    // Try increasing the num columns by up to 8 and see how the screen width divides.
                    int maxColumnShift = 10;
                    int result = spanCount;
                    int screenWidth = recyclerView.getWidth();
                    // The target uses the full screen width, while the candidates divide the view
                    // width. Example: screen 1200, spanCount 3 gives a target of 400. With a view
                    // width of 1600, 3 columns give 533 (diff 133) and 4 give 400 (diff 0). Then 5
                    // give 320 (diff 80), which is worse, so the loop stops and returns 4.
                    int standardColumnWidth  = DisplayUtils.getScreenWidth(context) / spanCount;

                    int diff = Integer.MAX_VALUE;
                    int prevDiff = Integer.MAX_VALUE;
                    int tryColumns;
                    int tryWidth;
                    // Tries spanCount + 0 through spanCount + 8. An equal diff neither updates the
                    // result nor stops the loop.
                    for (int i = 0; i < maxColumnShift - 1; i++) {
                        tryColumns = spanCount + i;
                        tryWidth = screenWidth/tryColumns;
                        diff = Math.abs(tryWidth - standardColumnWidth);

                        if (diff < prevDiff) {
                            result = tryColumns;
                            prevDiff = diff;
                        } else if (diff > prevDiff) {
                            // If the diff is getting worse, no point going on.
                            break;
                        }
                    }

                    // Save the result.
                    count = result;
                }
            }
        }

        return count;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Save the RecyclerView, as we need to check its Context and size.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Alters the span count after the layout has been calculated so that it will show up next
     * time. Compatible with versions before Jelly Bean.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(16)
        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it runs once. Otherwise the layout pass caused by
            // setSpanCount would fire it again.
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
