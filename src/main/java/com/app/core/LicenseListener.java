package com.app.core;

/**
 * Callbacks for a license being activated, released or failing.
 */
public interface LicenseListener {
  void onActivated();

  void onReleased();

  void onFailed();
}
