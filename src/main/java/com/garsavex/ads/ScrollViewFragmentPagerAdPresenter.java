/*
 * Shows rotating banner ads over a ViewPager whose pages are AbstractFragment instances with a
 * ScrollView as their main scrollable view, making room for the banner by enlarging that
 * ScrollView's bottom padding. The constructor validates the pager and its adapter, then waits for
 * the first global layout to find the current page's ScrollView and hand it to onPageSelected. The
 * first attach starts rotation. When a banner slides in, animateAdShown records its height and
 * updateScrollViewPosition pads and, if needed, scrolls the current page. On each page switch the
 * old page's padding is restored before the new one is padded.
 */
package com.garsavex.ads;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * A variant of {@link BannerAdRotationPresenter} which makes it possible to properly display
 * banner ads when using a view hierarchy like the following:
 *
 * <ul>
 *   <li>{@link ViewPager}</li>
 *   <li>{@link AbstractFragment} (defined by the pages' adapter)</li>
 *   <li>{@link ScrollView} (defined by the fragments' main view)</li>
 * </ul>
 *
 * <p>The {@link ViewPager} changes its visible children dynamically when paging, so
 * {@link #onPageSelected(ScrollView)} has to be invoked with the new page's
 * {@link ScrollView} when swiping pages.
 * </p>
 */
public class ScrollViewFragmentPagerAdPresenter extends BannerAdRotationPresenter {

  /**
   * The page currently receiving the extra padding. It is null until the first onPageSelected
   * call, which is how that method tells a first attach from a page switch.
   */
  private volatile ScrollView mCurrentScrollView;
  /**
   * Bottom padding the current page had when it was selected, before any banner height was added;
   * resetViewChanges puts it back.
   */
  private int mOriginalScrollViewPaddingBottom;
  /**
   * Buffers for the global visible bounds of the last child and of the ScrollView, reused on every
   * updateScrollViewPosition call rather than allocated anew.
   */
  private Rect                mLastChildRect;
  private Rect                mScrollViewRect;
  /**
   * Measured banner container height from the last animateAdShown call. While it is still zero,
   * updateScrollViewPosition adds no padding and its scroll condition can never hold.
   */
  private int                 mCurrentAdHeight;

  /**
   * @throws IllegalArgumentException
   *     If the provided {@code pager} is {@code null} or has no adapter, if the adapter is
   *     neither a {@link FragmentPagerAdapter} nor a {@link FragmentStatePagerAdapter}, if
   *     it is empty or if its first item is no {@link AbstractFragment}.
   */
  public ScrollViewFragmentPagerAdPresenter(Activity activity, Guide guide,
                                            ServerSideChapter chapter,
                                            ViewGroup adContainer, final ViewPager pager,
                                            boolean adsEnabled, long rotationDelayMs) {
    // Automatic ad rotation is fixed to true here, unlike ViewGroupLayoutAdPresenter, which takes
    // it as an argument.
    super(activity, guide, adContainer, adsEnabled, true, rotationDelayMs);

    if (pager == null) {
      throw new IllegalArgumentException("The pager must not be null!");
    }

    if (pager.getAdapter() == null) {
      throw new IllegalArgumentException("The pager adapter must not be null!");
    }

    final PagerAdapter adapter = pager.getAdapter();
    // The adapter type is remembered because getItem is declared separately on the two adapter
    // classes, so each lookup needs the matching cast.
    final boolean isFragmentPagerAdapter = adapter instanceof FragmentPagerAdapter;
    if (!isFragmentPagerAdapter && !(adapter instanceof FragmentStatePagerAdapter)) {
      throw new IllegalArgumentException("The pager adapter must be an instance of"
                                         + " FragmentPagerAdapter or FragmentStatePagerAdapter!");
    }

    if (adapter.getCount() == 0) {
      throw new IllegalArgumentException("The pager adapter must not be empty!");
    }

    // Only the first item is type-checked here; the layout listener casts the current page to
    // AbstractFragment without checking.
    Fragment startFragment = isFragmentPagerAdapter ?
                             ((FragmentPagerAdapter) adapter).getItem(0) :
                             ((FragmentStatePagerAdapter) adapter).getItem(0);
    if (!(startFragment instanceof AbstractFragment)) {
      throw new IllegalArgumentException("The adapter items must be instances of AbstractFragment!");
    }

    mScrollViewRect = new Rect();
    mLastChildRect = new Rect();

    ViewTreeObserver viewTreeObserver = pager.getViewTreeObserver();
    // With a dead observer no listener is added, so no page is attached and rotation does not
    // start until onPageSelected is called from outside.
    if (!viewTreeObserver.isAlive()) {
      TwLog.w(getClass(), "The ViewPager's ViewTreeObserver has been killed,"
                          + " can't attach to first page!");
      return;
    }

    // Running this on init to pass along the initially displayed view.
    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int currentItem = pager.getCurrentItem();
        Fragment page = adapter instanceof FragmentPagerAdapter ?
                        ((FragmentPagerAdapter) adapter).getItem(currentItem) :
                        ((FragmentStatePagerAdapter) adapter).getItem(currentItem);

        View mainScrollableView = ((AbstractFragment) page).getMainScrollableView();
        // The listener removes itself on its first run, so the initial page is looked up only once
        // and later pages must arrive through onPageSelected. The pager's observer is fetched
        // again because the one captured earlier may no longer be alive.
        pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // A page without a main view yet is skipped, leaving mCurrentScrollView null.
        if (mainScrollableView == null) {
          return;
        } else if (mainScrollableView instanceof ScrollView) {
          onPageSelected((ScrollView) mainScrollableView);
        } else {
          // Thrown from inside the layout callback, not from the constructor.
          throw new IllegalArgumentException("The page fragments' main view must be an"
                                             + " instance of ScrollView!");
        }
      }
    });
  }

  @Override
  protected boolean animateAdShown(ViewGroup adContainer) {
    // The height is stored before the checks below, so later page switches pad by it even when
    // this call returns false.
    mCurrentAdHeight = adContainer.getMeasuredHeight();

    // The container starts one full height below its resting place. It stays there and false is
    // returned when there is no page or the page is empty.
    adContainer.setTranslationY(mCurrentAdHeight);

    if (mCurrentScrollView == null || mCurrentScrollView.getChildCount() == 0) {
      return false;
    }

    adContainer.animate().translationY(0).setDuration(getShowAdAnimationDuration()).start();

    // Padding is applied once the slide-in animation has been started.
    updateScrollViewPosition();

    return true;
  }

  @Override
  protected boolean animateAdHidden(ViewGroup adContainer) {
    // Slides the container down by its own measured height.
    adContainer.animate().translationY(adContainer.getMeasuredHeight())
        .setDuration(getHideAdAnimationDuration());

    return true;
  }

  @Override
  protected void resetViewChanges() {
    if (mCurrentScrollView == null) {
      return;
    }

    // Only the bottom padding is restored; the other sides keep their current values.
    mCurrentScrollView.setPadding(mCurrentScrollView.getPaddingLeft(),
                                  mCurrentScrollView.getPaddingTop(),
                                  mCurrentScrollView.getPaddingRight(),
                                  mOriginalScrollViewPaddingBottom);
  }

  private void updateScrollViewPosition() {
    mCurrentScrollView.setPadding(mCurrentScrollView.getPaddingLeft(),
                                  mCurrentScrollView.getPaddingTop(),
                                  mCurrentScrollView.getPaddingRight(),
                                  mOriginalScrollViewPaddingBottom + mCurrentAdHeight);

    // The padding is applied even to an empty ScrollView; only the scroll adjustment needs a
    // child.
    if (mCurrentScrollView.getChildCount() == 0) {
      return;
    }

    mCurrentScrollView.getGlobalVisibleRect(mScrollViewRect);
    mCurrentScrollView.getChildAt(mCurrentScrollView.getChildCount() - 1)
        .getGlobalVisibleRect(mLastChildRect);

    // diff is the gap between the ScrollView's visible bottom and its last child's visible bottom.
    // For example, with bottoms of 1000 and 950 and an ad height of 120, diff is 50, which lies
    // between 0 and 120, so the view scrolls by 170. A diff of 0 or less, or one of at least the
    // ad height, causes no scroll.
    int diff = mScrollViewRect.bottom - mLastChildRect.bottom;
    if (diff > 0 && diff < mCurrentAdHeight) {
      mCurrentScrollView.smoothScrollBy(0, diff + mCurrentAdHeight);
    }
  }

  /**
   * Synchronized because the layout listener and outside callers can both invoke it.
   */
  public synchronized void onPageSelected(final ScrollView scrollView) {
    boolean isFirstPageAttach = mCurrentScrollView == null;

    if (!isFirstPageAttach) {
      // The previous page must be restored before the field is overwritten, or it would keep the
      // banner padding.
      resetViewChanges();
    }

    mCurrentScrollView = scrollView;
    // Captured before updateScrollViewPosition adds the banner height, so the stored value is the
    // unpadded one.
    mOriginalScrollViewPaddingBottom = mCurrentScrollView.getPaddingBottom();

    if (isFirstPageAttach) {
      // The first page only restarts ad rotation; its padding is applied when animateAdShown runs
      // for a banner.
      stopAdRotation();
      startAdRotation();
    } else {
      // Later pages are padded at once, using the last recorded ad height.
      updateScrollViewPosition();
    }
  }

}
