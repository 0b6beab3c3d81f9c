/*
 * Code 52, KIND52=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType48 extends FeatureType {
  public FeatureType48() {
    super(52, "KIND52", NONE);
  }
}
