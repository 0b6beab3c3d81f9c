package com.tellenix.feature;

import com.app.core.LicenseException;

import java.util.StringTokenizer;

/**
 * Represents a version number in major.minor form. It supports the
 * <code>ANYVER</code> identifier that matches any version.
 */
public final class VersionNumber implements Comparable {

	// Variables
	private String text;
	private int major;
	private int minor;
	private int normalized_minor;
	/**
	 * With anyver set, major and minor stay 0.
	 */
	private boolean anyver;

	/**
	 * Constructor.
	 *
	 * @param version
	 */
	public VersionNumber(String version) {
		boolean has_minor;
		this.text = version;

		// Special case: "ANYVER" matches anything
		if (version.equalsIgnoreCase("ANYVER")) {
			anyver = true;
			return;
		}

		// Parse the major.minor values
		StringTokenizer numbers = new StringTokenizer(version, ".");
		// Any token count other than 2 ignores the minor part, so "1.2.3" reads only major 1.
		has_minor = (numbers.countTokens() == 2);
		try {
			major = Integer.parseInt(numbers.nextToken());
		} catch (NumberFormatException e) {
			throw new LicenseException(-77, 4046);
		}
		String raw_minor;
		if (has_minor) {
			// Right-padding makes the minor compare as a decimal fraction. "1.5" and "1.50" both
			// give 50000000, while "1.05" gives 5000000.
			raw_minor = numbers.nextToken();

			// Pad to eight digits
			while (raw_minor.length() < 8)
				raw_minor = new String(raw_minor + "0");
			try {
				minor = Integer.parseInt(raw_minor);
			} catch (NumberFormatException e) {
				throw new LicenseException(-77, 4047);
			}
		} else {
			minor = 0;
			raw_minor = "00000";
		}
		if (minor == 0) {
			normalized_minor = 0;
			return;
		}

		// Strip trailing zeros
		while (raw_minor.endsWith("0"))
			raw_minor = raw_minor.substring(0, raw_minor.length() - 1);
		try {
			normalized_minor = Integer.parseInt(raw_minor);
		} catch (NumberFormatException e) {
			throw new LicenseException(-77, 4051);
		}

		// Scale the normalized value to four digits
		normalized_minor *= 10;
		// Examples: "5" gives 5 * 10 * 100 = 5000, "25" gives 2500, "125" gives 1250. Four or more
		// digits are not scaled further.
		for (int i = 0; i < 3 - raw_minor.length(); i++)
			normalized_minor *= 10;

	}

	/**
	 * Compares two versions.
	 *
	 * @param other
	 */
	@Override
	public final int compareTo(Object other) {
		// Only the receiver is checked. If the argument is ANYVER, it compares as 0.0.
		if (anyver)
			return 0;
		VersionNumber version2 = (VersionNumber) other;
		if (major < version2.major)
			return -1;
		if (major > version2.major)
			return 1;
		if (minor < version2.minor)
			return -1;
		if (minor > version2.minor)
			return 1;
		return 0;
	}

	/**
	 * Returns the major version number.
	 */
	public final int getMajor() {
		return major;
	}

	/**
	 * Returns the minor version number.
	 */
	public final int getMinor() {
		return minor;
	}

	/**
	 * Returns the normalized version of the minor number.
	 */
	public final int getNormalizedMinor() {
		return normalized_minor;
	}

	/**
	 * Returns the version number in its original textual form.
	 */
	@Override
	public final String toString() {
		return text;
	}
}
