package com.garsavex.tutorial;

/**
 * The listener interface used to respond to a TutorialOverlay being shown or dismissed.
 */
public interface TutorialOverlayListener {

  /**
   * Called when an overlay has been shown.
   */
  void onShown(Tutorial tutorial);

  /**
   * Called when an overlay has been dismissed.
   */
  void onDismissed(Tutorial tutorial);
}
