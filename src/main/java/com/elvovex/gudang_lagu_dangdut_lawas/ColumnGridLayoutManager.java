package com.elvovex.gudang_lagu_dangdut_lawas;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the only removal method below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recomputes from the last requested count; if the width is still 0, another listener
            // is added and the check repeats on the next layout. The computed count is not stored
            // as the requested one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    protected final int computeSpanCount(int requestedSpanCount) {
        int newSpanCount = requestedSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return newSpanCount;
        }
        // Before the first layout the width is 0, so the requested count is kept and the work is
        // put off until a global layout pass.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
            return newSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLandscape(context)) {
            // Pick the column count whose column width is closest to the display width split into requestedSpanCount
            int recyclerViewWidth = recyclerView.getWidth();
            // A value of 0 would throw ArithmeticException here.
            int columnWidth = DisplayUtils.getDisplayWidth(context) / requestedSpanCount;
            int lastDeltaWidth = Integer.MAX_VALUE;
            int deltaWidth = Integer.MAX_VALUE;
            // Tries requestedSpanCount to requestedSpanCount + 8 columns and stops as soon as the
            // difference starts growing. For example, with a 1800 px view and a 1080 px display split
            // into 2 columns (540 each), 2 columns differ by 360, 3 by 60, and 4 by 90, so 3 is chosen.
            for (int i = 0; i < 9; i++) {
                int tempSpanCount = requestedSpanCount + i;
                deltaWidth = Math.abs((recyclerViewWidth / tempSpanCount) - columnWidth);
                if (deltaWidth < lastDeltaWidth) {
                    lastDeltaWidth = deltaWidth;
                    newSpanCount = tempSpanCount;
                } else if (deltaWidth > lastDeltaWidth) {
                    break;
                }
            }
        } else {
            recyclerView.getWidth();
        }
        return newSpanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Held weakly so this manager does not keep a detached RecyclerView alive.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int value) {
        super.setSpanCount(value);

        // Remembers the requested count, which later recomputations use as their base.
        spanCount = value;
    }

}
