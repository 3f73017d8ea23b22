/*
 * Keeps per-tutorial display counts in the user's shared preferences, reaching them through the
 * DataController singleton on every call rather than holding them in a field. Each tutorial has a
 * total count stored under its id and one count per display condition stored under a composite
 * key. incrementDisplayCount bumps all of them together, and shouldDisplay reads them back to
 * compare against the tutorial's max and each condition's max.
 */
package com.garsavex.tutorial;

import com.garsavex.DataController;
import com.garsavex.helpers.UserSharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of TutorialDisplayCountTracker using the UserSharedPreferences to store and
 * retrieve the display count via the DataController singleton.
 */
public final class SharedPreferencesTutorialDisplayCountTracker implements TutorialDisplayCountTracker {

  @Override public boolean wasDisplayed(Tutorial tutorial) {
    return getTotalDisplayCount(tutorial) > 0;
  }

  @Override public void incrementDisplayCount(Tutorial tutorial) {
    String tutorialId = tutorial.getId();
    UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
    userSharedPreferences.incrementTutorialDisplayCount(tutorial.getId());

    List<TutorialDisplayCondition> conditions = tutorial.getDisplayConditions();

    for (TutorialDisplayCondition condition : conditions) {

      // The key joins the id, the condition key and the value, so tutorial "T" with guide 7 uses
      // "T_GUIDE_ID:7", and counts for different guides stay separate.
      userSharedPreferences.incrementTutorialDisplayCount(
          tutorialId + "_" + condition.getKey() + ":" + condition.getValue());

    }
  }

  @Override public int getTotalDisplayCount(Tutorial tutorial) {
    return DataController.getInstance().getUserSharedPreferences()
        .getTutorialDisplayCount(tutorial.getId());
  }

  @Override
  public Map<TutorialDisplayCondition, Integer> getDisplayCountsByCondition(Tutorial tutorial) {
    String tutorialId = tutorial.getId();

    Map<TutorialDisplayCondition, Integer> conditionDisplayCounts = new HashMap<>();
    List<TutorialDisplayCondition> conditions = tutorial.getDisplayConditions();
    UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

    for (TutorialDisplayCondition condition : conditions) {
      int displayCount = userSharedPreferences.getTutorialDisplayCount(
          tutorialId + "_" + condition.getKey() + ":" + condition.getValue());

      // Conditions that compare equal, such as two guide conditions with the same guide id,
      // collapse into one map entry.
      conditionDisplayCounts.put(condition, displayCount);
    }
    return conditionDisplayCounts;
  }

  @Override public boolean shouldDisplay(Tutorial tutorial) {
    // The tutorial is blocked once its total count equals the max; with a max of 1, one recorded
    // display makes this return false.
    if (getTotalDisplayCount(tutorial) == tutorial.getTotalMaxDisplayCount()) {
      return false;
    }
    Map<TutorialDisplayCondition, Integer> displayCountByCondition = getDisplayCountsByCondition(tutorial);
    for (Map.Entry<TutorialDisplayCondition, Integer> displayCountByConditionEntry : displayCountByCondition.entrySet()) {
      int value = displayCountByConditionEntry.getValue();
      // Any single condition that has reached its own max blocks display, even when the total
      // limit still has room.
      if (value == displayCountByConditionEntry.getKey().getMaxDisplayCount()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Only the tutorial id is passed, so the reset is addressed by the total-count key.
   */
  @Override public void resetDisplayCount(Tutorial tutorial) {
    DataController.getInstance().getUserSharedPreferences()
        .resetTutorialDisplayCount(tutorial.getId());
  }

  @Override public void resetAllDisplayCounts() {
    DataController.getInstance().getUserSharedPreferences()
        .resetAllTutorialDisplayCounts();
  }
}
