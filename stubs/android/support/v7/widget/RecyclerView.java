/*
 * Stand-in for the Android support library's RecyclerView (28.x), which is not served here: it
 * holds its layout manager and tells it when the view is attached to and detached from its
 * window. It lays out nothing.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, new Recycler());
        }
    }

    /**
     * Empty, so children are never laid out, unlike the library.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public static final class Recycler {
    }
}
