/*
 * Code 9, ID=value, compared with the environment's system id.
 */
package com.app.core.types;

/** ID=id: the system id of the environment. */
public final class FeatureType09 extends FeatureType {
  public FeatureType09() {
    super(9, "ID", ID);
  }
}
