/*
 * Code 13, KIND13=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType13 extends FeatureType {
  public FeatureType13() {
    super(13, "KIND13", NONE);
  }
}
