/*
 * Keyword kind, code 3: the text DEMO in any case, stored as DEMO.
 */
package com.app.core.types;

/** DEMO: every machine. */
public final class FeatureType03 extends FeatureType {
  public FeatureType03() {
    super(3, "DEMO", KEYWORD);
  }
}
