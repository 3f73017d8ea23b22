package com.garsavex.ads;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * Presenter for ads shown next to a list; after the ad appears it may nudge the list so its last
 * item is not left half covered.
 */
public class AbsListViewLayoutAdPresenter extends ViewGroupLayoutAdPresenter<AbsListView> {
    public AbsListViewLayoutAdPresenter(Activity activity, Guide guide, ServerSideChapter currentChapter, ViewGroup adContainer, AbsListView listView, boolean shouldAnimate, boolean autoStart, long rotationInterval) {
        super(activity, guide, currentChapter, adContainer, listView, shouldAnimate, autoStart, rotationInterval);
    }

    @Override
    protected boolean animateAdShown(ViewGroup viewGroup) {
        // Capture variable for an inner class.
        final AbsListView absListView = getViewGroup();

        // A false result from the superclass means no show animation ran, so the list is left
        // alone and false is passed on.
        if (super.animateAdShown(viewGroup) && absListView.getChildCount() != 0) {
            // When the list is scrolled to its end, scroll the last item back into view if
            // no more than a third of it is hidden.
            if (absListView.getLastVisiblePosition() == absListView.getAdapter().getCount() - 1) {
                // Take only the last item.
                final View item = absListView.getChildAt(absListView.getChildCount() - 1);

                final Rect itemRect = new Rect();
                item.getGlobalVisibleRect(itemRect);
                // Invisible pixels = height of item - visible pixels
                final int invisiblePixels = item.getHeight() - itemRect.height();
                // Example: for a 90 px item, 30 px hidden still scrolls and 31 px hidden does not,
                // because the integer third is 30.
                if (invisiblePixels > item.getHeight() / 3) {
                    // More than a third is hidden. Nothing to do!
                    return true;
                }
                final int ensureVisibleScroll = invisiblePixels;

                // Scroll by the hidden part plus the bottom padding of the list view itself.
                absListView.post(new Runnable() {
                    @Override
                    public void run() {
                        absListView.smoothScrollBy(ensureVisibleScroll + getViewGroup().getPaddingBottom(),
                                getShowAdAnimationDuration());
                    }
                });
            }

            return true;
        } else {
            return false;
        }
    }
}
