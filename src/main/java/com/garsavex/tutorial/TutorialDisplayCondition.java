/*
 * Exposes the key, value and maximum count that make up one display condition.
 */
package com.garsavex.tutorial;

/**
 * A limit on how often a tutorial is shown in one context, e.g. in one guide: the display count
 * is kept per key and value.
 */
public interface TutorialDisplayCondition {

  String getKey();

  String getValue();

  int getMaxDisplayCount();
}
