package com.tellenix.feature;

import com.app.core.LicenseBase;
import com.app.core.LicenseException;
import com.app.core.MultiLicenseException;
import com.app.core.util.FilePattern;
import ro.evvono.dvt.flclient.impl.LicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads and verifies all license entries (features, packages, etc.) from a
 * {@code Reader} or from the license files found along a list of search paths.
 */
public final class LicenseLoader {

	// Variables
	private String searchPath;

	private String[] serverIdentifiers;
	private LicenseFeature[] features;
	private LinkedList serverIdentifierList;
	private LinkedList featureList;
	private LinkedList upgradeList;
	private LinkedList packageList;
	private LinkedList errors;
	private LinkedList loadErrors;
	private LinkedList fatalErrors;
	private LinkedList files;
	private LicenseBase settings;

	/*
	 *
	 * Builders
	 *
	 */

	/**
	 * Loads all features found in a license file.
	 *
	 * @param new_data
	 * @param settings_instance
	 */
	public LicenseLoader(Reader new_data, LicenseBase settings_instance) {
		settings = settings_instance;
		initLists();
		// A Reader is accepted without any vendor check, and its source name is null. finish
		// throws if neither features nor servers were found.
		LicenseFile current_file = parseFile(new_data, null);
		files.add(current_file);
		processFile(current_file);
		finish();
	}

	/**
	 * Searches for and loads key files from a list of search paths separated
	 * by <code>&amp;</code>. In a directory, files with the <code>.lic</code>
	 * extension are loaded.
	 *
	 * @param search_path
	 * @param settings_instance
	 * @throws LicenseException
	 */
	public LicenseLoader(String search_path, LicenseManager settings_instance) {

		searchPath = search_path;
		settings = settings_instance;
		initLists();

		// Parse search paths
		int match;
		// Paths are separated by "&". Empty segments are skipped by StringTokenizer.
		StringTokenizer file_paths = new StringTokenizer(searchPath, "&");
		String[] files = new String[file_paths.countTokens()];
		for (int i = 0; i < files.length; i++)
			files[i] = file_paths.nextToken();

		// Expand list
		String[] file_tab;
		File feature_file_dir;
		Vector file_vector = new Vector();
		for (int i = 0; i < files.length; i++) {
			feature_file_dir = new File(files[i]);
			// A directory contributes its *.lic files. Any other entry is handed to
			// FilePattern.expand as a pattern. Files are read in path order.
			if (feature_file_dir.isDirectory()) {
				file_tab = FilePattern.expand(files[i] + File.separator + "*.lic");
			} else {
				file_tab = FilePattern.expand(files[i]);
			}
			for (int j = 0; j < file_tab.length; j++) {
				file_vector.add(file_tab[j]);
			}
		}
		files = (String[]) file_vector.toArray(new String[file_vector.size()]);

		// Read files one at a time
		FileInputStream file_data;
		LicenseFile current_file;
		// The key of the settings serves as the vendor name matched against daemon and feature
		// lines.
		String vendor_searched = settings_instance.getKey();
		for (int i = 0; i < files.length; i++) {
			Reader reader = null;
			match = 0;
			try {
				file_data = new FileInputStream(files[i]);
			} catch (FileNotFoundException e) {
				loadErrors.add(new LicenseException(-1, 4042, files[i]));
				continue;
			} catch (SecurityException e) {
				loadErrors.add(new LicenseException(-30, 4043, files[i]));
				continue;
			}
			try {
				// ISO-8859-1 is a charset every Java platform must support.
				reader = new InputStreamReader(file_data, "ISO-8859-1");
			} catch (UnsupportedEncodingException uee) {
				loadErrors.add(new LicenseException(-506, 4044));
			}

			// Parse license file
			current_file = parseFile(reader, files[i]);
			// A superseding file starts as matched, but each daemon or option line tested
			// overwrites match. The head start survives only when the file has no daemon lines.
			if (current_file.isSuperseding())
				match = 1;
			String daemon_text = null;

			// Search for a matching vendor daemon
			for (int j = 0; j < current_file.getDaemonLines().size(); j++) {
				daemon_text = current_file.getDaemonLines().get(j).toString();
				if ((match = matchesVendor(vendor_searched, daemon_text)) == 1)
					break;

			}

			// No matching daemon line? Then search the option lines.
			if (match != 1) {
				for (int j = 0; j < current_file.getOptionLines().size(); j++) {
					if ((match = matchesVendor(vendor_searched, current_file.getOptionLines().get(j).toString())) == 1)
						break;
				}
			}
			if (match != 1)
				continue;
			// Only accepted files reach processFile. Parse errors from rejected files are dropped
			// with them.
			this.files.add(current_file);
			processFile(current_file);

			try {
				file_data.close();
			} catch (IOException ie) {
				throw new RuntimeException(ie.getMessage());
			}
		}

		// Verify that there is a file matching the searched name
		if (this.files.size() == 0) {
			fatalErrors.addAll(loadErrors);
			fatalErrors.addAll(errors);
			LicenseException[] license_error_tab1 = (LicenseException[]) this.fatalErrors.toArray(new LicenseException[this.fatalErrors.size()]);
			throw new MultiLicenseException(4052, license_error_tab1);
		}
		finish();
	}

	/**
	 * Verifies if the clear-text information in a line matches the given vendor name.
	 *
	 * @param vendor
	 * @param text_line
	 */
	private static int matchesVendor(String vendor, String text_line) {
		// Keywords compare case-sensitively and the vendor case-insensitively. VENDOR and DAEMON
		// lines carry the name in the second column, FEATURE and INCREMENT lines in the third.
		// Callers treat 1 as a match.
		String[] tokens = text_line.split(" ");

		// Check for a regular vendor and daemon line first
		if ((tokens[0].equals("VENDOR") || tokens[0].equals("DAEMON")) && vendor.equalsIgnoreCase(tokens[1]))
			return 1;

		// The third column indicates the vendor daemon for a feature line
		if ((tokens[0].equals("FEATURE") || tokens[0].equals("INCREMENT")) && vendor.equalsIgnoreCase(tokens[2]))
			return 1;

		// No match
		return 0;
	}

	/**
	 * Initializes the lists that keep track of loaded data.
	 */
	private void initLists() {

		loadErrors = new LinkedList();
		errors = new LinkedList();
		fatalErrors = new LinkedList();
		serverIdentifierList = new LinkedList();
		featureList = new LinkedList();
		upgradeList = new LinkedList();
		packageList = new LinkedList();
		files = new LinkedList();
	}

	/**
	 * Turns a file into a list of parsed elements.
	 *
	 * @param new_data
	 * @param source_name
	 */
	private LicenseFile parseFile(Reader new_data, String source_name) {
		LicenseFile current_file;

		try {
			current_file = new LicenseFile(new_data, source_name, settings);
		} catch (IOException ie) {
			throw new LicenseException(-30, 4049, ie.getMessage());
		}
		return current_file;
	}

	/**
	 * Processes a license file that has been expanded in memory.
	 *
	 * @param current_file
	 */
	private void processFile(LicenseFile current_file) {
		LinkedList server_lines;

		// Build the port@host list of the server lines
		if ((server_lines = current_file.getVendorLines()) != null && server_lines.size() > 0) {
			int port;
			ServerLine server;
			String port_text;
			StringBuffer port_at_host = new StringBuffer();
			for (ListIterator lit = server_lines.listIterator(0); lit.hasNext();) {
				server = (ServerLine) lit.next();
				port = server.getPort();
				String server_name = server.getServerName();
				port_text = (port == 0 ? "" : Integer.toString(port));
				port_at_host.append("," + port_text + "@" + server_name);
			}
			// Drops the comma added before the first server. The size check above ensures there is
			// one.
			port_at_host.deleteCharAt(0);
			serverIdentifierList.add(new String(port_at_host));
		}

		// Collect the basic features if this isn't a superseding file
		if (!current_file.isSuperseding() && current_file.loadUsable(true)) {
			featureList.addAll(current_file.getUsableOptions());
			upgradeList.addAll(current_file.getUsableIncrements());
			packageList.addAll(current_file.getUsableFeatures());
		}
		errors.addAll(current_file.getErrors());
	}

	/**
	 * Merges the collected features and turns the lists into arrays.
	 */
	private void finish() {
		// serverIdentifiers stays null when no file had server lines.
		if (serverIdentifierList.size() > 0) {
			serverIdentifiers = (String[]) serverIdentifierList.toArray(new String[serverIdentifierList.size()]);
		}

		// Remove superseded upgrade lines
		Feature.removeSuperseded(upgradeList);

		// Merge upgrade lines into the features
		UpgradeLicense.mergeUpgrades(featureList, upgradeList);

		// Add the upgrade lines
		featureList.addAll(upgradeList);
		if (featureList.size() > 0) {
			LicenseFeature[] sorted_features = (LicenseFeature[]) featureList.toArray(new LicenseFeature[featureList.size()]);
			// Relies on LicenseFeature being Comparable; Arrays.sort throws ClassCastException
			// otherwise.
			Arrays.sort(sorted_features);
			featureList.clear();
			appendAll(featureList, sorted_features);
			Feature.removeSuperseded(featureList);
			Feature.removeSuperseded(packageList);
			try {
				// Package lines (packageList) replace matching features with their components,
				// using the upgrade lines for uncounted ones. Duplicates are removed afterwards so
				// package expansion is covered too.
				FeatureLine.mergeIncrements(featureList, packageList, upgradeList);
			} catch (LicenseException e) {
				errors.add(e);
			}
			featureList = removeDuplicates(featureList);
			features = (LicenseFeature[]) featureList.toArray(new LicenseFeature[featureList.size()]);
		}
		// Loading fails only when there are neither features nor servers. Features alone or
		// servers alone are enough.
		if (features == null && serverIdentifiers == null) {
			fatalErrors.addAll(loadErrors);
			fatalErrors.addAll(errors);
			LicenseException[] license_error_tab = (LicenseException[]) this.fatalErrors.toArray(new LicenseException[this.fatalErrors.size()]);
			throw new MultiLicenseException(4050, license_error_tab);
		}
	}

	/**
	 * Removes duplicates in a linked list as determined by
	 * {@code LicenseFeature.hasSameBytes()}.
	 *
	 * @param source_list
	 */
	private static LinkedList removeDuplicates(LinkedList source_list) {
		// Keeps the first of each set of equal entries and preserves order. Quadratic in list
		// length.
		if (source_list == null)
			return null;
		LinkedList stripped_list = new LinkedList();
		int i, j;
		LicenseFeature tab[] = new LicenseFeature[0];
		tab = (LicenseFeature[]) source_list.toArray(tab);
		for (i = 0; i < tab.length; i++) {
			for (j = 0; j < i; j++)
				if (tab[j].hasSameBytes(tab[i]))
					break;
			if (j >= i)
				stripped_list.add(tab[i]);
		}
		return stripped_list;
	}

	/**
	 * Returns the loaded features, or null if none were found.
	 */
	public final LicenseFeature[] getFeatures() {
		return this.features;
	}

	/**
	 * Returns the set of server identifiers that were found in the
	 * files.
	 *
	 */
	public final String[] getServerIdentifiers() {
		return serverIdentifiers;
	}

	/**
	 *
	 * Returns a list of all fatal errors encountered during the loading
	 * process.
	 *
	 * @return fatalErrors
	 */
	public final LinkedList getFatalErrors() {
		return fatalErrors;
	}

	/**
	 *
	 * Returns a list of all file access errors encountered during the
	 * loading process.
	 *
	 * @return loadErrors
	 */
	public final LinkedList getLoadErrors() {
		return loadErrors;
	}

	/**
	 *
	 * Returns a list of all validation errors encountered during the
	 * loading process.
	 *
	 */
	public final LinkedList getErrors() {
		return errors;
	}

	/**
	 * Loads all the elements of feature array into the list.
	 *
	 * @param list
	 * @param feature_tab
	 */
	private static void appendAll(LinkedList list, LicenseFeature[] feature_tab) {
		if (feature_tab == null || list == null)
			return;
		for (int i = 0; i < feature_tab.length; i++) {
			list.add(feature_tab[i]);
		}
	}
}
