/*
 * Code 21, KIND21=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType21 extends FeatureType {
  public FeatureType21() {
    super(21, "KIND21", NONE);
  }
}
