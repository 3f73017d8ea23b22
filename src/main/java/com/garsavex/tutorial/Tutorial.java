/*
 * Describes one tutorial: its id, the string resources for its message and dismiss button, how
 * often it may be shown in total and under which conditions, and how it is dismissed.
 */
package com.garsavex.tutorial;

import java.util.List;

/**
 * A hint shown once or a few times over a part of the screen, e.g. to point at a button.
 */
public interface Tutorial {

  /**
   * Identifies the tutorial; its display counts are stored under this id.
   */
  String getId();

  /**
   * String resource of the hint's text.
   */
  int getMessageResId();

  int getDismissButtonLabelResId();

  /**
   * How often the tutorial may be shown in total.
   */
  int getTotalMaxDisplayCount();

  /**
   * Whether a tap anywhere, not only on the dismiss button, dismisses the tutorial.
   */
  boolean isDismissOnTapAnywhere();

  /**
   * Further limits, each with its own display count, e.g. per guide.
   */
  List<TutorialDisplayCondition> getDisplayConditions();
}
