package com.app.core.crypto;

import com.app.core.FeatureInfo;
import com.app.core.LicenseException;

// exception class carrying feature information back to the caller
final public class LicenseInfo extends LicenseException {
    private FeatureInfo info;

    /**
     * Codes -520 and 3057 go to LicenseException. The FeatureInfo is kept as given and returned by
     * getFeatureInfo.
     */
    public LicenseInfo(FeatureInfo in) {
        super(-520, 3057);
        this.info = in;
    }

    // returns the carried feature information
    public final FeatureInfo getFeatureInfo() {
        return info;
    }
}
