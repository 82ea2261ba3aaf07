/*
 * Grid layout manager that, on tablets, changes its column count to fit the RecyclerView's actual
 * width. On attach it computes a span count from the given default. If the view has no width yet,
 * the calculation waits for a one-shot global layout listener, which recomputes and applies the
 * count after layout. The RecyclerView is held only weakly and is cleared on detach, so the
 * manager does not keep it alive.
 */
package com.selvilia.msror;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount and serves as the default for each
     * recalculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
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
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int defaultSpanCount) {
        int ret = defaultSpanCount;
        // While detached the reference is empty, so the default comes back unchanged; phones also
        // always keep the default.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0)  // width not known yet, recalculate after layout
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountLayoutListener(recyclerView));
            else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.isTablet(context)) {
                    // try up to 9 span counts from the default one and keep the one whose
                    // column width is closest to the preferred item width

                    int width = recyclerView.getWidth();
                    // Example: a width of 1200 px, a preferred width of 900 and a default of 3
                    // give itemWidth 300. Step 3 gives 400 (diff 100), step 4 gives 300 (diff 0),
                    // and step 5 gives 240 (diff 60). That diff is larger than the previous one,
                    // so the loop stops and returns 4.
                    int itemWidth = ScreenUtils.getPreferredWidth(context) / defaultSpanCount;
                    int w, minDiff = Integer.MAX_VALUE, p, minStep = 0, prevDiff = Integer.MAX_VALUE;
                    for (int i = 0, step = defaultSpanCount; i < 9; ++i, ++step) {
                        w = width / step;
                        p = Math.abs(w - itemWidth);
                        if (p < minDiff) {
                            minDiff = p;
                            minStep = step;
                        } else if (p > prevDiff) {
                            // since errors are increasing, use the best step so far
                            ret = minStep;
                            break;
                        }
                        prevDiff = p;
                    }
                    // If the loop runs all nine steps without the diff rising, ret is still the
                    // default, and the best step found is used.
                    if (ret == defaultSpanCount) ret = minStep;
                }
            }
        }
        return ret;
    }


    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs once; if the width is still 0 then,
            // calculateSpanCount registers a fresh one. removeGlobalOnLayoutListener is the older
            // name of the same call, needed before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(spanCount));
        }
    }

}
