/*
 * Maps guide product kinds to numeric ids and back.
 */
package com.garsavex.database;

import com.garsavex.helpers.StringUtils;

import java.util.Locale;

public enum GuideProductType {
  PREMIUM(1),
  MINI(2),
  PHRASEBOOK(8);

  private int mId;

  GuideProductType(int id) {
    mId = id;
  }

  /**
   * Linear search: 8 gives PHRASEBOOK, while an unlisted id such as 3 throws.
   */
  public static GuideProductType valueOf(int id) {
    for (GuideProductType t : values()) {
      if (t.mId == id) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown product type with id: " + id);
  }

  public int getId() {
    return mId;
  }

  @Override
  public String toString() {
    // Lower-cases the name, passes it to StringUtils.capitalize and turns underscores into spaces.
    return StringUtils.capitalize(this.name().toLowerCase(Locale.US)).replace("_", " ");
  }
}
