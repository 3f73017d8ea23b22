/*
 * Listens to the view tree observer of one target view. On each scroll change anywhere in that
 * tree, it reports the target's own scroll offsets. setTargetView moves the registration from the
 * old view to the new one.
 */
package com.garsavex.view;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the scroll position of a target view whenever something in its view tree scrolls.
 */
public class ViewTreeScrollDetector implements ViewTreeObserver.OnScrollChangedListener {

    private final ViewTreeScrollListener mListener;
    private View mTargetView;

    public ViewTreeScrollDetector(ViewTreeScrollListener listener) {
        mListener = listener;
    }

    /**
     * Starts watching the view; a view watched before is let go.
     */
    public void setTargetView(View targetView) {
        // Unhooks from the previous view first, so the detector is never registered with two
        // trees.
        removeFromViewTreeObserver();
        mTargetView = targetView;
        if (targetView != null) {
            targetView.getViewTreeObserver().addOnScrollChangedListener(this);
        }
    }

    public void removeFromViewTreeObserver() {
        if (mTargetView != null) {
            mTargetView.getViewTreeObserver().removeOnScrollChangedListener(this);
            // Cleared so that a second call does nothing.
            mTargetView = null;
        }
    }

    @Override
    public void onScrollChanged() {
        // Scroll changes of other views also report the target's offsets, which may be unchanged.
        if (mTargetView != null && mListener != null) {
            mListener.onScrollChanged(mTargetView, mTargetView.getScrollX(), mTargetView.getScrollY());
        }
    }

    public interface ViewTreeScrollListener {
        void onScrollChanged(View view, float scrollX, float scrollY);
    }
}
