package com.garsavex.tutorial;

/**
 * A TutorialOverlayListener decorator that tracks the overlay being shown by invoking the
 * TutorialDisplayCountTracker and forwarding the call to its wrapped TutorialOverlayListener.
 */
public final class TutorialShownTrackingOverlayListener implements TutorialOverlayListener {

  private TutorialOverlayListener mWrappedListener;
  private Tutorial mTutorial;
  private TutorialDisplayCountTracker mOverlayShownTracker;

  /**
   * Constructs a new TutorialShownTrackingOverlayListener.
   *
   * @param wrappedListener the wrapped listener, may be null.
   * @param tutorial the shown tutorial.
   * @param tutorialDisplayCountTracker tracker that records that the tutorial was displayed.
   */
  public TutorialShownTrackingOverlayListener(TutorialOverlayListener wrappedListener,
                                              Tutorial tutorial,
                                              TutorialDisplayCountTracker tutorialDisplayCountTracker) {
    // The tutorial and tracker are required because onShown uses both unconditionally.
    if (tutorial == null) {
      throw new IllegalArgumentException("Tutorial must not be null!");
    }

    if (tutorialDisplayCountTracker == null) {
      throw new IllegalArgumentException("TutorialDisplayCountTracker must not be null!");
    }

    this.mWrappedListener = wrappedListener;
    this.mTutorial = tutorial;
    this.mOverlayShownTracker = tutorialDisplayCountTracker;
  }

  @Override public void onShown(Tutorial tutorial) {
    // Records the display for the tutorial given at construction, ignoring the argument, before
    // forwarding, so the count is updated even if the wrapped listener throws.
    mOverlayShownTracker.incrementDisplayCount(mTutorial);

    if (mWrappedListener != null) {
      mWrappedListener.onShown(mTutorial);
    }
  }

  @Override public void onDismissed(Tutorial tutorial) {
    if (mWrappedListener != null) {
      // Forwards only; dismissal does not change any display count.
      mWrappedListener.onDismissed(mTutorial);
    }
  }
}
