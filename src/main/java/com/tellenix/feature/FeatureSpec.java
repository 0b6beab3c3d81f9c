package com.tellenix.feature;

import com.app.core.LicenseException;

import java.util.StringTokenizer;

/**
 * Represents a feature specifier as found in package lines (name, optional
 * version, optional count).
 */
public final class FeatureSpec {

	// Variables
	private String name;
	private VersionNumber version;
	private int count;

	/**
	 * Constructor.
	 *
	 * @param source
	 */
	public FeatureSpec(String source) {
		// The format is name[:version[:count]]. Empty fields are skipped by StringTokenizer, so
		// "f::3" reads "3" as the version.
		StringTokenizer values = new StringTokenizer(source, ":");
		name = values.nextToken();
		if (values.hasMoreTokens())
			version = new VersionNumber(values.nextToken());
		if (values.hasMoreTokens()) {
			try {
				// Count stays 0 when absent.
				count = Integer.parseInt(values.nextToken());
			} catch (NumberFormatException e) {
				throw new LicenseException(-82, 4039);
			}
		}
	}

	/**
	 *
	 * Returns the feature name.
	 * 
	 * @return name
	 */
	public final String getName() {
		return name;
	}

	/**
	 *
	 * Returns a version number object for the feature version 
	 * specifier.
	 */
	public final VersionNumber getVersion() {
		return version;
	}

	/**
	 * Returns the feature count, or zero if it wasn't specified.
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * Returns a textual representation of the parts that make up the feature
	 * specifier.
	 */
	@Override
	public final String toString() {
		String result = name;
		if (version != null) {
			result += ":" + version;
			// Count is printed only together with a version, and a zero count is left out, so
			// "f:1.0:0" prints as "f:1.0".
			if (count != 0)
				result += ":" + count;
		}
		return result;
	}
}
