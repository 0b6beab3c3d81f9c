package com.app.core;

import com.app.core.block.SystemInfo;
import com.velmelio.client.VelmeLioConnection;

/**
 * Used by Feature.getEnvironment when no environment is set. The display values are fixed, and
 * setListener ignores the connection.
 */
public class DefaultClientEnvironment implements ClientEnvironment {
  public DefaultClientEnvironment() {
  }

  @Override
  public String getUserName() {
    return System.getProperty("user.name");
  }

  @Override
  public String getSystemId() {
    return SystemInfo.getId();
  }

  @Override
  public String getDisplayName() {
    return "JavaDisplay";
  }

  @Override
  public int getDisplayDepth() {
    return 255;
  }

  @Override
  public void setListener(final VelmeLioConnection connection) {
  }
}
