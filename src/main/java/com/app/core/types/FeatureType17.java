/*
 * Code 17, KIND17=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType17 extends FeatureType {
  public FeatureType17() {
    super(17, "KIND17", NONE);
  }
}
