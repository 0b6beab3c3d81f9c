package ro.evvono.dvt.flclient.impl;

import com.app.core.LicenseBase;

/**
 * The vendor's licence object. The vendor subclasses it with its key data and page keys, and the
 * library's caller hands the instance in; LicenseBase's constructor checks those keys.
 */
public abstract class LicenseManager extends LicenseBase {
}
