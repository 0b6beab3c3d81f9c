package com.tellenix.feature;

import com.app.core.LicenseBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Represents a package line whose COMPONENTS list is expanded into
 * individual features.
 */
public final class FeatureLine extends Feature {
	/**
	 * Constructor.
	 *
	 * @param source
	 * @param license_file
	 * @param config_instance
	 */
	public FeatureLine(LicenseLine source, LicenseFile license_file, LicenseBase config_instance) {
		ArrayList key_names = new ArrayList();
		key_names.add(0, "Keyword");
		key_names.add(1, "Name");
		key_names.add(2, "Vendor");
		key_names.add(3, "Version");
		key_names.add(4, "Code");
		// The five names label the positional columns. The array lists the keyword attributes
		// accepted on a package line.
		parse(   source, 
		    license_file, 
		    config_instance, 
		    3, 
		    key_names, 
		    new String[] { "COMPONENTS", "OPTIONS", "SUPERSEDE", "ISSUED", "SIGN", "SIGN2" });
		// Package lines carry no expiry. Year 0 makes this date permanent.
		expiration = new ExpiryDate("1-jan-0");

		// No version means that we'll accept any version
		if (version == null)
			version = new VersionNumber("ANYVER");
		unsigned = false;
	}

	/**
	 *
	 * Verifies the signature of this line.
	 *
	 */
	@Override
	public final void initialize() {
		verifySignature();
	}

	/**
	 * Replaces each feature that matches a package line with the
	 * components listed by that package.
	 *
	 * @param source_list
	 * @param package_list
	 * @param upgrade_list
	 */
	public static void mergeIncrements(LinkedList source_list, LinkedList package_list, LinkedList upgrade_list) {
		FeatureLine package_line;
		Feature feature;
		LicenseFeature component;
		String package_name, package_vendor;
		VersionNumber package_version;
		VersionNumber component_version;
		FeatureSpec components[];
		if (source_list == null || source_list.size() <= 0)
			return;
		if (package_list == null || package_list.size() <= 0)
			return;

		// Expand each package line
		ListIterator feature_lit, package_lit, upgrade_lit, expanded_lit;
		LinkedList expanded;
		for (package_lit = package_list.listIterator(0); package_lit.hasNext();) {
			package_line = (FeatureLine) package_lit.next();
			package_name = package_line.name;
			package_vendor = package_line.vendor;
			package_version = package_line.version;
			expanded = null;

			// Search for the base/master feature
			for (feature_lit = source_list.listIterator(0); feature_lit.hasNext();) {
				feature = (LicenseFeature) feature_lit.next();

				// Not a package of this feature?
				if (!package_name.equalsIgnoreCase(feature.name) || !package_vendor.equalsIgnoreCase(feature.vendor)
						|| (package_version != null && package_version.compareTo(feature.version) != 0))
					continue;

				// We have a match here: remove this
				// feature and flag for addition all of
				// the components listed in COMPONENTS
				expanded = new LinkedList();
				components = package_line.components;
				for (int i = 0; i < components.length; i++) {
					// Each component starts as a copy of the base feature's source line. Then
					// name, version and count are overridden.
					component = new LicenseFeature(feature.line, feature.featureList, feature.context);

					// The component inherits from the base feature
					component.verified = true;
					component.name = components[i].getName();
					component_version = components[i].getVersion();
					if (component_version != null)
						component.version = component_version;
					// Counts multiply: a base count of 5 with component ":3" gives 15. A zero or
					// absent count keeps the base count.
					if (components[i].getCount() != 0)
						component.count *= components[i].getCount();
					component.sourcePackage = package_line;
					expanded.add(component);
				}

				// Uncounted components take the version of the package's upgrade lines
				upgrade_lit = upgrade_list.listIterator(0);
				if (upgrade_list.size() > 0) {
					while (upgrade_lit.hasNext()) {
						UpgradeLicense upgrade = (UpgradeLicense) upgrade_lit.next();
						expanded_lit = expanded.listIterator(0);
						while (expanded_lit.hasNext()) {
							LicenseFeature lf = (LicenseFeature) expanded_lit.next();
							if (upgrade.getName().equals(package_line.getName()) && lf.getCountString().equals("uncounted"))
								lf.version = upgrade.version;
						}
					}
				}
				// Break right after remove so feature_lit is not used after the list changes. Only
				// the first matching feature is replaced per package.
				source_list.remove(feature);
				break;
			}
			// Components are appended at the end. A later package in the same loop can therefore
			// match a component added by an earlier one.
			if (expanded != null)
				source_list.addAll(expanded);
		}
	}

	/**
	 * Returns the PACKAGE line text built from the fields of this element.
	 * 
	 * @return sb 
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();

		// The PACKAGE line is rebuilt from parsed fields, not the original text. Absent optional
		// fields are left out.
		sb.append("PACKAGE ").append(getName()).append(" ").append(getVendor()).append(" ").append(getVersionString())
		        .append(" ");
		sb.append(getCode() == null ? "" : (getCode() + " "));
		sb.append("COMPONENTS=\"").append(componentsText).append("\" ");
		sb.append(options == null ? "" : "OPTIONS=" + options + " ");
		sb.append(supersede ? "SUPERSEDE" : "")
		        .append(getSupersedesString() == null ? "" : "=" + getSupersedesString()).append(" ");
		sb.append(getIssuedString() == null ? "" : "ISSUED=" + getIssuedString() + " ");
		sb.append(getSign() == null ? "" : "SIGN=\"" + getSign() + "\" ");
		sb.append(getSign2() == null ? "" : "SIGN2=\"" + getSign2() + "\" ");
		return sb.toString();
	}// end toString()

}// end FeatureLine
