package ro.evvono.dvt.flclient.impl;

import com.app.core.HostId;

/**
 * A vendor-defined host-id kind (code 1000 or more). The library's caller subclasses it and hands it
 * in through LicenseBase.registerTo.
 */
public abstract class HostBoundLicense extends HostId {
}
