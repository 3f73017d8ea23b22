/*
 * Describes a fixed tutorial with the id MULTI_CHOICE_ON_ICON_TAP that shows its message at most
 * once overall and cannot be dismissed by tapping anywhere.
 */
package com.garsavex.tutorial;

import com.garsavex.R;

import java.util.Collections;
import java.util.List;

public class MultiChoiceOnIconTapTutorial implements Tutorial {

  @Override public String getId() {
    return "MULTI_CHOICE_ON_ICON_TAP";
  }

  @Override public int getMessageResId() {
    return R.string.tutorial_header_multi_choice_icon_tap;
  }

  @Override public int getDismissButtonLabelResId() {
    return R.string.empty;
  }

  @Override public int getTotalMaxDisplayCount() {
    return 1;
  }

  @Override public boolean isDismissOnTapAnywhere() {
    return false;
  }

  /**
   * With no conditions, only the total cap of one limits how often it shows.
   */
  @Override public List<TutorialDisplayCondition> getDisplayConditions() {
    return Collections.emptyList();
  }
}
