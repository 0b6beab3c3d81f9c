package com.app.core;

import com.velmelio.client.VelmeLioConnection;

import java.util.EventObject;

/**
 * Its source is the server connection. Only the session has a getter; the info and the mode are
 * only held.
 */
public final class LicenseEvent extends EventObject {
  private LicenseSession session;
  private FeatureInfo info;
  private int mode;

  public LicenseEvent(VelmeLioConnection source, LicenseSession session, FeatureInfo info, int mode) {
    super(source);
    this.session = session;
    this.info = info;
    this.mode = mode;
  }

  public final LicenseSession getSession() {
    return this.session;
  }
}
