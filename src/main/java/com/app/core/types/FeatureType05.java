/*
 * Code 5, HOSTNAME=value, compared with InetAddress's local host name.
 */
package com.app.core.types;

/** HOSTNAME=name: this machine's host name. */
public final class FeatureType05 extends FeatureType {
  public FeatureType05() {
    super(5, "HOSTNAME", HOST);
  }
}
