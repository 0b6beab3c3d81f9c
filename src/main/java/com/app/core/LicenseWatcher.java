package com.app.core;

/**
 * Watches the licences of a server connection; the connection keeps its watchers and calls nothing on
 * them.
 */
public interface LicenseWatcher {
}
