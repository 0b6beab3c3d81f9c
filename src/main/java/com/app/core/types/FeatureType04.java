/*
 * Code 4, USER=value, compared with the environment's user name.
 */
package com.app.core.types;

/** USER=name: the user of the environment. */
public final class FeatureType04 extends FeatureType {
  public FeatureType04() {
    super(4, "USER", USER);
  }
}
