/*
 * Chooses a grid column count for a RecyclerView once the view has a measured width. On attach it
 * records the view weakly and computes a span count; if layout has not happened yet, a one-shot
 * global layout listener repeats the computation after layout and applies it. On phones the count
 * may grow so each column's width comes as close as possible to the screen width divided by the
 * current span count; elsewhere the count is kept. The spanCount field tracks each value passed to
 * setSpanCount and is the base of every computation.
 */
package com.mivira.musik80s90s;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link android.support.v7.widget.GridLayoutManager} subclass that sets the number of columns
 * to fill the {@link android.support.v7.widget.RecyclerView} using a heuristic that makes more
 * sense for mobile devices.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak so the manager does not keep a detached view alive; once cleared, computeSpanCount
     * returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Copy of the last count passed to setSpanCount, used as the base for recomputation.
     */
    protected int spanCount;


    //-------------------------------------------------------------------------------

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    //-------------------------------------------------------------------------------


    /**
     * Computes the required spanCount based on a heuristic that deduces the grid columns from the
     * recycler view width divided by the intended column width.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView r = recyclerRef.get();
        if (r == null) return spanCount;

        // If layout hasn't been executed we cannot compute the grid column count:
        if (r.getWidth() == 0)
        {
            // Zero width means no layout yet; the listener recomputes afterwards and this call
            // returns the count unchanged.
            ViewTreeObserver observer = r.getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new ColumnLayoutListener(r));
        }
        else
        {
            Context context = r.getContext();
            int computedColumnCount = spanCount;
            if (ScreenUtils.isPhone(context))
            {
                int recyclerWidth = r.getWidth();
                int screenWidth = ScreenUtils.getScreenWidth(context);
                // The width one column would get with spanCount columns across the whole screen.
                int targetColumnWidth = screenWidth / spanCount;
                int minimumColumnWidthDelta = Integer.MAX_VALUE;
                // Tries spanCount to spanCount + 8 and stops at the first count whose width moves
                // further from the target; an equal delta keeps the smaller count. Example: screen
                // 1080 and spanCount 2 give target 540; a recycler 1000 wide gives 500 (delta 40)
                // for 2 columns and 333 (delta 207) for 3, so 2 is returned.
                for (int columnCount = spanCount; columnCount < spanCount + 9; columnCount++) {
                    int columnWidth = recyclerWidth / columnCount;
                    int columnWidthDelta = Math.abs(columnWidth - targetColumnWidth);
                    if (columnWidthDelta < minimumColumnWidthDelta) {
                        minimumColumnWidthDelta = columnWidthDelta;
                        computedColumnCount = columnCount;
                    } else if (columnWidthDelta > minimumColumnWidthDelta) {
                        return computedColumnCount;
                    }
                }
                return computedColumnCount;
            }
            else
            {
                return spanCount;
            }
        }
        return spanCount;
    }


    //-------------------------------------------------------------------------------


    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        // Set before computing because computeSpanCount reads the view from this reference.
        this.recyclerRef = new WeakReference<>(recyclerView);

        this.setSpanCount(this.computeSpanCount(spanCount));
    }


    //-------------------------------------------------------------------------------


    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Release reference to RecyclerView:
        this.recyclerRef = new WeakReference<>(null);
    }


    //-------------------------------------------------------------------------------


    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);

        // Keeps the field in step with the superclass, so later recomputation starts from the
        // applied count.
        this.spanCount = spanCount;
    }


    //-------------------------------------------------------------------------------

    /**
     * Layout listener that re-computes the span count and then forces a grid invalidation.
     */

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;


        //---------------------------------------------------------------------------


        public ColumnLayoutListener(RecyclerView r)
        {
            recyclerView = r;
        }


        //---------------------------------------------------------------------------


        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // Remove the listener:
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                // Removed first so the listener runs only once; below Jelly Bean the older method
                // name is used, as the newer one does not exist there.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Update the span count:
            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();

            // Applied through the view's current layout manager cast to GridLayoutManager; the
            // computation reads the outer manager's reference and field, so after a detach it
            // returns spanCount unchanged.
            lm.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
