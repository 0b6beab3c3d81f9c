/*
 * Keyword kind, code 2: the text ANY in any case, stored as ANY.
 */
package com.app.core.types;

/** ANY: every machine. */
public final class FeatureType02 extends FeatureType {
  public FeatureType02() {
    super(2, "ANY", KEYWORD);
  }
}
