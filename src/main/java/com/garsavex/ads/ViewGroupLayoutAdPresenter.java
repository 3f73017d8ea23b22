/*
 * Base for banner presenters that make room by growing the bottom padding of a given ViewGroup.
 * Showing a banner slides its container up from one full height below and pads the ViewGroup by
 * the banner height plus a small spacing. Hiding slides the container back down, and
 * resetViewChanges restores the padding recorded at construction.
 */
package com.garsavex.ads;

import android.app.Activity;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public abstract class ViewGroupLayoutAdPresenter<T extends ViewGroup>
    extends BannerAdRotationPresenter {

  /**
   * Gap in density-independent pixels kept between the ViewGroup's content and the banner.
   */
  private static final int VIEW_GROUP_CHILDREN_TO_BANNER_CONTAINER_SPACING_DP = 4;

  private volatile T mViewGroup;
  private int mViewGroupChildrenToBannerContainerSpacing;
  private int mOriginalPaddingBottom;

  public ViewGroupLayoutAdPresenter(Activity activity, Guide guide, ServerSideChapter chapter,
                                    ViewGroup adContainer, T viewGroup, boolean adsEnabled,
                                    boolean adsAutoEnabled, long rotationDelayMs) {
    super(activity, guide, adContainer, adsEnabled, adsAutoEnabled, rotationDelayMs);

    mViewGroup = viewGroup;
    mOriginalPaddingBottom = viewGroup.getPaddingBottom();
    // Converts the spacing to pixels and truncates it; at a display density of 2.0, 4 dp becomes 8
    // px.
    mViewGroupChildrenToBannerContainerSpacing = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, VIEW_GROUP_CHILDREN_TO_BANNER_CONTAINER_SPACING_DP,
        activity.getResources().getDisplayMetrics()
    );
  }

  @Override
  protected boolean animateAdShown(ViewGroup adContainer) {
    if (mViewGroup == null) {
      TwLog.w(getClass(), "The ViewGroup is null, aborting ad display!");
      return false;
    }

    int currentAdHeight = adContainer.getMeasuredHeight();

    adContainer.setTranslationY(currentAdHeight);
    adContainer.animate().translationY(0).setDuration(getShowAdAnimationDuration()).start();
    // For example, an original padding of 16, an ad height of 150 and a spacing of 8 give a bottom
    // padding of 174.
    mViewGroup.setPadding(
        mViewGroup.getPaddingLeft(),
        mViewGroup.getPaddingTop(),
        mViewGroup.getPaddingRight(),
        mOriginalPaddingBottom + currentAdHeight + mViewGroupChildrenToBannerContainerSpacing
    );
    return true;
  }

  @Override
  protected boolean animateAdHidden(ViewGroup adContainer) {
    // Slides the container down by its own height; the padding stays until resetViewChanges.
    adContainer.animate().translationY(adContainer.getMeasuredHeight())
        .setDuration(getHideAdAnimationDuration()).start();
    return true;
  }

  @Override
  protected void resetViewChanges() {
    // Returns without restoring anything when no ViewGroup is held.
    if (mViewGroup == null) {
      return;
    }

    mViewGroup.setPadding(mViewGroup.getPaddingLeft(), mViewGroup.getPaddingTop(),
                          mViewGroup.getPaddingRight(), mOriginalPaddingBottom
    );
  }

  public final T getViewGroup() {
    return mViewGroup;
  }

}
