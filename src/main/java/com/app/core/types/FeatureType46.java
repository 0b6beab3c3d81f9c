/*
 * Code 46, KIND46=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType46 extends FeatureType {
  public FeatureType46() {
    super(46, "KIND46", NONE);
  }
}
