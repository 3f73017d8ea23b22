/*
 * A fluent builder that assembles a Tutorial either from scratch, given an id, or by copying every
 * property of an existing tutorial so that selected values can be overridden. The static with
 * factories are the only entry points. The setters and addDisplayCondition return the builder for
 * chaining, and build wraps the current values in a private SimpleTutorial.
 */
package com.garsavex.tutorial;

import java.util.ArrayList;
import java.util.List;

public final class TutorialBuilder {
  private String mId;
  private int mMessageResId;
  private int mDismissButtonLabelResId;
  private int mTotalMaxDisplayCount;
  private boolean mDismissOnTapAnywhere;
  private List<TutorialDisplayCondition> mDisplayConditions;

  /**
   * Fields that are never set keep Java defaults: ids 0, total max 0 and dismiss-on-tap false.
   * Without setTotalMaxDisplayCount, the shared-preferences tracker therefore sees a count of 0
   * equal to a max of 0 and refuses to display.
   */
  private TutorialBuilder(String id) {
    this.mId = id;
    this.mDisplayConditions = new ArrayList<>();
  }

  private TutorialBuilder(Tutorial tutorial) {
    this(tutorial.getId());

    this.mMessageResId = tutorial.getMessageResId();
    this.mDismissButtonLabelResId = tutorial.getDismissButtonLabelResId();
    this.mTotalMaxDisplayCount = tutorial.getTotalMaxDisplayCount();
    this.mDismissOnTapAnywhere = tutorial.isDismissOnTapAnywhere();
    // The conditions are copied into this builder's own list, so adding more conditions does not
    // change the source tutorial's list.
    this.mDisplayConditions.addAll(tutorial.getDisplayConditions());
  }

  public TutorialBuilder setMessageResId(int messageResId) {
    this.mMessageResId = messageResId;
    return this;
  }

  public TutorialBuilder setDismissButtonLabelResId(int dismissButtonLabelResId) {
    this.mDismissButtonLabelResId = dismissButtonLabelResId;
    return this;
  }

  public TutorialBuilder setTotalMaxDisplayCount(int totalMaxDisplayCount) {
    this.mTotalMaxDisplayCount = totalMaxDisplayCount;
    return this;
  }

  public TutorialBuilder setDismissOnTapAnywhere(boolean shouldDismissOnTapAnywhere) {
    this.mDismissOnTapAnywhere = shouldDismissOnTapAnywhere;
    return this;
  }

  public TutorialBuilder addDisplayCondition(TutorialDisplayCondition condition) {
    this.mDisplayConditions.add(condition);
    return this;
  }

  /**
   * SimpleTutorial keeps a reference to the builder's list rather than a copy, so later
   * addDisplayCondition calls on this builder also appear in tutorials it has already built.
   */
  public Tutorial build() {
    return new SimpleTutorial(
        mId,
        mMessageResId,
        mDismissButtonLabelResId,
        mTotalMaxDisplayCount,
        mDismissOnTapAnywhere,
        mDisplayConditions);
  }

  public static TutorialBuilder with(Tutorial tutorial) {
    return new TutorialBuilder(tutorial);
  }

  /**
   * The id is not validated; trackers use it as the prefix of their count keys.
   */
  public static TutorialBuilder with(String id) {
    return new TutorialBuilder(id);
  }

  /**
   * A plain value holder; each getter returns what the builder passed in.
   */
  private static class SimpleTutorial implements Tutorial {
    private final String mId;
    private final int mMessageResId;
    private final int mDismissButtonLabelResId;
    private final int mTotalMaxDisplayCount;
    private final boolean mShouldDismissOnTapAnywhere;
    private final List<TutorialDisplayCondition> mDisplayConditions;

    public SimpleTutorial(String id,
                          int messageResId,
                          int dismissButtonLabelResId,
                          int totalMaxDisplayCount,
                          boolean shouldDismissOnTapAnywhere,
                          List<TutorialDisplayCondition> displayConditions) {
      this.mId = id;
      this.mMessageResId = messageResId;
      this.mDismissButtonLabelResId = dismissButtonLabelResId;
      this.mTotalMaxDisplayCount = totalMaxDisplayCount;
      this.mShouldDismissOnTapAnywhere = shouldDismissOnTapAnywhere;
      this.mDisplayConditions = displayConditions;
    }

    @Override public String getId() {
      return mId;
    }

    @Override public int getMessageResId() {
      return mMessageResId;
    }

    @Override public int getDismissButtonLabelResId() {
      return mDismissButtonLabelResId;
    }

    @Override public int getTotalMaxDisplayCount() {
      return mTotalMaxDisplayCount;
    }

    @Override public boolean isDismissOnTapAnywhere() {
      return mShouldDismissOnTapAnywhere;
    }

    @Override public List<TutorialDisplayCondition> getDisplayConditions() {
      return mDisplayConditions;
    }
  }
}
