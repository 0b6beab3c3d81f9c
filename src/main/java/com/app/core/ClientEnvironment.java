package com.app.core;

import com.velmelio.client.VelmeLioConnection;

/**
 * Host details supplied to features; setListener receives the server connection.
 */
public interface ClientEnvironment {
  public String getUserName();

  public String getSystemId();

  public String getDisplayName();

  public int getDisplayDepth();

  public void setListener(VelmeLioConnection connection);
}
