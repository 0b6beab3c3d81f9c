/*
 * Code 35, KIND35=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType35 extends FeatureType {
  public FeatureType35() {
    super(35, "KIND35", NONE);
  }
}
