/*
 * Code 11, COMPOSITE=a,b,...; usable only when every part is usable.
 */
package com.app.core.types;

/** COMPOSITE=id,id,...: all of the parts must match. */
public final class FeatureType11 extends FeatureType {
  public FeatureType11() {
    super(11, "COMPOSITE", COMPOSITE);
  }
}
