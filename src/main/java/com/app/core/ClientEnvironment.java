package com.app.core;

import com.app.core.server.ServerConnection;

/**
 * Host details supplied to features; setListener receives the server connection.
 */
public interface ClientEnvironment {
  public String getUserName();

  public String getSystemId();

  public String getDisplayName();

  public int getDisplayDepth();

  public void setListener(ServerConnection connection);
}
