package com.garsavex.tutorial;

/**
 * Condition keyed by "GUIDE_ID" whose value is the guide id as a string, so a tutorial's display
 * count is tracked separately per guide.
 */
public final class GuideIdTutorialDisplayCondition implements TutorialDisplayCondition {

  private static final String KEY = "GUIDE_ID";

  private String mValue;
  private int mMaxDisplayCountPerGuide;

  public GuideIdTutorialDisplayCondition(int guideId, int maxDisplayCountPerGuide) {
    this.mValue = String.valueOf(guideId);
    this.mMaxDisplayCountPerGuide = maxDisplayCountPerGuide;
  }

  @Override public String getKey() {
    return KEY;
  }

  @Override public String getValue() {
    return mValue;
  }

  @Override public int getMaxDisplayCount() {
    return mMaxDisplayCountPerGuide;
  }

  /**
   * The hashCode and equals are implemented using just the value as the comparison value. This
   * is because two objects with the same key but different values should not be considered
   * equivalent. For instance, the set comparison should consider ["GUIDE_ID", 1] to not be
   * equivalent to ["GUIDE_ID", 2].
   * @param o other object to compare against.
   * @return true if o is equivalent and false otherwise.
   */
  @Override public boolean equals(Object o) {
    return (o != null) &&
        (o instanceof GuideIdTutorialDisplayCondition) &&
        ((GuideIdTutorialDisplayCondition) o).mValue.equals(this.mValue);
  }

  @Override public int hashCode() {
    // Mixes in the constant key so the hash is consistent with equals, which only compares mValue;
    // two conditions with equal values always hash alike.
    return this.mValue.hashCode() * 31 + KEY.hashCode();

  }
}
