/*
 * A do-nothing tutorial whose getters return placeholder values: an empty id, the shared empty
 * string resource for both texts, and no display conditions.
 */
package com.garsavex.tutorial;

import com.garsavex.R;

import java.util.Collections;
import java.util.List;

public final class NullTutorial implements Tutorial {

  @Override public String getId() {
    return "";
  }

  @Override public int getMessageResId() {
    return R.string.empty;
  }

  @Override public int getDismissButtonLabelResId() {
    return R.string.empty;
  }

  /**
   * With Integer.MAX_VALUE as the cap, a tracker's equality check against it is practically never
   * met.
   */
  @Override public int getTotalMaxDisplayCount() {
    return Integer.MAX_VALUE;
  }

  @Override public boolean isDismissOnTapAnywhere() {
    return true;
  }

  @Override public List<TutorialDisplayCondition> getDisplayConditions() {
    return Collections.emptyList();
  }
}
