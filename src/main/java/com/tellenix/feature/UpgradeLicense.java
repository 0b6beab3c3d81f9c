package com.tellenix.feature;

import com.app.core.LicenseBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * An UPGRADE line. mergeUpgrades applies it to the regular license feature it names, using
 * fromVersion, hostId, lineNumber and count.
 */
final public class UpgradeLicense extends LicenseFeature {
    public UpgradeLicense(LicenseLine line, LicenseFile licenseFile, LicenseBase licenseBase) {

        // Field names are placed at fixed indexes, so their order must match the order of values
        // on the UPGRADE line that parse reads.
        ArrayList list = new ArrayList();
        list.add(0, "Keyword");
        list.add(1, "Name");
        list.add(2, "Vendor");
        list.add(3, "FromVersion");
        list.add(4, "Version");
        list.add(5, "Expiration");
        list.add(6, "Count");
        list.add(7, "Code");
        list.add(8, "VENDOR_STRING");
        list.add(9, "HOSTID");

        parse(line, licenseFile, licenseBase, 7, list, keywords);
        unsigned = false;
    }

    // match each upgrade license with the regular license it applies to
    // in the given feature list
    public static void mergeUpgrades(LinkedList licenses, LinkedList upgrades) {
        LicenseFeature feature = null;
        LinkedList candidates = null;
        ListIterator iterUpgrade = null;
        ListIterator iterFeature = null;
        UpgradeLicense upgrade = null;

        // verify inputs
        if (null == licenses ||
                0 >= licenses.size() ||
                null == upgrades ||
                0 >= upgrades.size()) {
            // With either list null or empty, nothing is matched and neither list is changed.
            return;
        }

        // now run through all of the upgrades and match
        // them with the proper licenses
        iterUpgrade = upgrades.listIterator(0);
        while (iterUpgrade.hasNext()) {
            upgrade = (UpgradeLicense)iterUpgrade.next();
            feature = null;

            // Earlier upgrades can remove features, so licenses may be empty by now. Null entries
            // in upgrades are skipped.
            if (0 < licenses.size() && null != upgrade) {
                // collect the licenses with the upgrade's name whose version
                // is not below the upgrade's from-version
                candidates = new LinkedList();
                iterFeature = licenses.listIterator(0);
                while (iterFeature.hasNext()) {
                    LicenseFeature candidate = (LicenseFeature)iterFeature.next();
                    // A candidate whose version equals fromVersion still qualifies, since
                    // compareTo must only be <= 0.
                    if (upgrade.getName().equals(candidate.getName()) &&
                            upgrade.fromVersion.compareTo(candidate.version) <= 0) {
                        candidates.add(candidate);
                    }
                }

                if (1 == candidates.size()) {
                    feature = (LicenseFeature)candidates.getFirst();
                } else if (1 < candidates.size()) {
                    // prefer the licenses with the same host id as the upgrade
                    LinkedList sameHost = new LinkedList();
                    iterFeature = candidates.listIterator(0);
                    while (iterFeature.hasNext()) {
                        LicenseFeature candidate = (LicenseFeature)iterFeature.next();
                        // With a null upgrade hostId no candidate counts as same-host, and the
                        // first candidate in list order is used.
                        if (null != upgrade.hostId && upgrade.hostId.equals(candidate.hostId)) {
                            sameHost.add(candidate);
                        }
                    }

                    if (0 == sameHost.size()) {
                        feature = (LicenseFeature)candidates.getFirst();
                    } else if (1 == sameHost.size()) {
                        feature = (LicenseFeature)sameHost.getFirst();
                    } else {
                        // take the closest license positioned before the upgrade
                        int minDiff = 1000000;
                        int bestIndex = 0;
                        for (int i = 0; i < sameHost.size(); i++) {
                            LicenseFeature candidate = (LicenseFeature)sameHost.get(i);
                            int diff = upgrade.lineNumber - candidate.lineNumber;
                            if (diff > 0 && diff < minDiff) {
                                minDiff = diff;
                                bestIndex = i;
                            }
                        }
                        feature = (LicenseFeature)sameHost.get(bestIndex);
                    }
                }
            }

            // Counts decide the outcome. Both zero lists the feature again, so later upgrades can
            // match it twice. A count of 5 with an upgrade of 5 or more removes the first
            // occurrence. 5 with 2 leaves 3.
            if (null != feature) {
                feature.appliedUpgrade = upgrade;

                // both counts are zero: list the feature once more
                if (0 == feature.count &&
                        0 == upgrade.count) {
                    licenses.add(feature);
                } else if (0 >= feature.count - upgrade.count) {
                    // remove this license from the list
                    licenses.remove(feature);
                } else {
                    // now we need to reduce the instances of this
                    // feature
                    feature.count -= upgrade.count;
                }
            }
        }
    }

    /**
     * Prints UPGRADE, name, vendor and from-version, then the remaining fields from formatLine.
     */
    public final String toString() {
        StringBuffer outBuffer = new StringBuffer();
        String outString = null;

        outBuffer.append("UPGRADE ");
        outBuffer.append(getName() + " ");
        outBuffer.append(getVendor() + " ");
        outBuffer.append(getFromVersionString() + " ");

        outString = new String(outBuffer);

        outString += formatLine();

        return outString;
    }
}
