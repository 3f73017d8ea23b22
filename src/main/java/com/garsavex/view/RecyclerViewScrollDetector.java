/*
 * Converts RecyclerView scroll callbacks into signed vertical steps plus a running total for a
 * listener.
 */
package com.garsavex.view;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView counterpart of AbsListViewScrollDetector: reports each vertical scroll step and the
 * sum of all steps, negative when the content moves up.
 */
public class RecyclerViewScrollDetector extends RecyclerView.OnScrollListener {

    private final RecyclerViewScrollListener mListener;
    /**
     * Never reset, so it sums every step since the detector was made.
     */
    private float mTotalY;

    public RecyclerViewScrollDetector(RecyclerViewScrollListener listener) {
        mListener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // RecyclerView's dy is positive when the content moves up; AbsListViewScrollDetector
        // reports the change of the items' tops, which is the opposite.
        final float delta = -dy;
        // Example: a scroll with dy 30 reports -30; a following one with dy -10 reports 10 and a
        // total of -20.
        mTotalY += delta;
        // The listener may be null; the total is kept anyway.
        if (mListener != null) {
            mListener.onScroll(recyclerView, delta, mTotalY);
        }
    }

    public interface RecyclerViewScrollListener {
        void onScroll(RecyclerView recyclerView, float dy, float totalDy);
    }
}
