/*
 * Code 6, DISPLAY=value, compared with the environment's display name.
 */
package com.app.core.types;

/** DISPLAY=name: the display of the environment. */
public final class FeatureType06 extends FeatureType {
  public FeatureType06() {
    super(6, "DISPLAY", DISPLAY);
  }
}
