/*
 * Code 503, KIND503=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType51 extends FeatureType {
  public FeatureType51() {
    super(503, "KIND503", NONE);
  }
}
