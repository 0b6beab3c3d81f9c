/*
 * Code 44, KIND44=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType44 extends FeatureType {
  public FeatureType44() {
    super(44, "KIND44", NONE);
  }
}
