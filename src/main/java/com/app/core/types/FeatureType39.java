/*
 * Code 39, KIND39=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType39 extends FeatureType {
  public FeatureType39() {
    super(39, "KIND39", NONE);
  }
}
