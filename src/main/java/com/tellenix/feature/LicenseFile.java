package com.tellenix.feature;

import com.app.core.LicenseBase;
import com.app.core.LicenseException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 *
 * Represents a complete license file from which lines are loaded and parsed.
 *
 */
public final class LicenseFile {

	// Variables
	private ArrayList entries;
	private LinkedList vendorLines;
	private LinkedList daemonLines;
	private LinkedList optionLines;
	private LinkedList incrementLines;
	private LinkedList featureLines;
	private LinkedList usableOptions;
	private LinkedList usableIncrements;
	private LinkedList usableFeatures;
	private LinkedList errors;
	private LicenseBase config;

	private String fileName;

	private boolean superseding;

	/*
	 *
	 * Builders
	 *
	 */

	/**
	 * @param source
	 * @param source_name
	 * @param config
	 */
	public LicenseFile(Reader source, String source_name, LicenseBase config) throws IOException {

		LicenseLine line;
		Feature entry;

		this.config = config;
		fileName = source_name;

		// Slurp the raw lines into a list
		LinkedList raw_lines = new LinkedList();
		LineNumberReader reader = new LineNumberReader(source);
		// A fresh LicenseLine is built for every read. The one whose readNext returns false is
		// discarded.
		for (line = new LicenseLine(reader, source_name); line.readNext(); line = new LicenseLine(reader, source_name))
			raw_lines.add(line);

		// Initialize the internal lists
		entries = new ArrayList();
		vendorLines = new LinkedList();
		daemonLines = new LinkedList();
		featureLines = new LinkedList();
		optionLines = new LinkedList();
		incrementLines = new LinkedList();
		errors = new LinkedList();
		// There is one entry per raw line, whether it parsed or not.
		entries.ensureCapacity(raw_lines.size());

		// De-serialize each line according to its type
		for (ListIterator lit = raw_lines.listIterator(0); lit.hasNext();) {
			line = (LicenseLine) lit.next();
			try {
				// Type codes select the line class. Code 6 marks the whole file as superseding and
				// keeps the line itself as plain text.
				switch (line.getLineType()) {
				case 1:
					entry = new ServerLine(line, this.config);
					break;
				case 2:
					entry = new DaemonLicense(line);
					break;
				case 3:
					entry = new FeatureLine(line, this, this.config);
					break;
				case 4:
					entry = new LicenseFeature(line, this, this.config);
					break;
				case 5:
					entry = new UpgradeLicense(line, this, this.config);
					break;
				case 6:
					superseding = true;
					// Don't break; fall through
				default:
					entry = new PlainLine(line);
					break;
				}
			} catch (LicenseException e) {
				errors.add(e);

				// Mark this line as unparsed
				entry = new PlainLine(line);
			}
			entries.add(entry);
			// An entry lands only in the first list whose type test it passes. UpgradeLicense is
			// tested before LicenseFeature. PlainLine entries go in no typed list.
			if (entry instanceof ServerLine)
				vendorLines.add(entry);
			else if (entry instanceof DaemonLicense)
				daemonLines.add(entry);
			else if (entry instanceof FeatureLine)
				featureLines.add(entry);
			else if (entry instanceof UpgradeLicense)
				incrementLines.add(entry);
			else if (entry instanceof LicenseFeature)
				optionLines.add(entry);
		}

		// The first server line's port is read only when the file also has daemon lines.
		if (vendorLines.size() > 0 && daemonLines.size() > 0) {
			ServerLine first_server_line = (ServerLine) vendorLines.getFirst();
			first_server_line.getPort();
			DaemonLicense daemon_line;
			for (ListIterator lit = daemonLines.listIterator(0); lit.hasNext();) {
				daemon_line = (DaemonLicense) lit.next();
			}
		}
	}

	/**
	 * @param initialize
	 */
	public final boolean loadUsable(boolean initialize) {

		boolean success = false;

		// Each call replaces the usable lists but appends to errors.
		usableOptions = new LinkedList();
		usableFeatures = new LinkedList();
		usableIncrements = new LinkedList();
		// "|=" does not short-circuit, so all three lists are processed even after one has
		// succeeded. The result is true if any single entry initialized.
		success |= collectUsable(usableOptions, optionLines, true);
		success |= collectUsable(usableFeatures, featureLines, true);
		success |= collectUsable(usableIncrements, incrementLines, true);
		return success;
	}

	/**
	 * @param dest
	 * @param source
	 * @param initialize
	 */
	private boolean collectUsable(LinkedList dest, LinkedList source, boolean initialize) {

		Feature entry;
		boolean success = false;

		for (ListIterator lit = source.listIterator(0); lit.hasNext();) {
			entry = (Feature) lit.next();
			try {
				// An entry is added only if initialize did not throw. On failure its exception
				// joins the file's errors.
				if (initialize)
					entry.initialize();
				dest.add(entry);
				success = true;
			} catch (LicenseException e) {
				errors.add(e);
			}
		}
		return success;
	}

	/**
	 *
	 * Returns the list of parse and initialization errors that are
	 * associated with the lines in this file.
	 *
	 * @return errors
	 */
	public final LinkedList getErrors() {
		return errors;
	}

	/**
	 *
	 * Returns the list of vendor lines in the file.
	 *
	 * @return vendorLines
	 */
	public final LinkedList getVendorLines() {
		return vendorLines;
	}

	/**
	 *
	 * Returns the list of daemon lines in the file.
	 *
	 * @return daemonLines
	 */
	public final LinkedList getDaemonLines() {
		return this.daemonLines;
	}

	/**
	 *
	 * Returns the list of feature option lines in the file.
	 *
	 * @return optionLines
	 */
	public final LinkedList getOptionLines() {
		return optionLines;
	}

	/**
	 *
	 * Returns the list of usable (successfully initialized) feature options in the file.
	 *
	 * @return usableOptions
	 */
	public final LinkedList getUsableOptions() {
		// Null until loadUsable has been called.
		return usableOptions;
	}

	/**
	 *
	 * Returns the list of feature increment lines in the file.
	 *
	 * @return incrementLines
	 */
	public final LinkedList getIncrementLines() {
		return incrementLines;
	}

	/**
	 *
	 * Returns the list of usable (successfully initialized) feature increments in the file.
	 *
	 * @return this.usableIncrements
	 */
	public final LinkedList getUsableIncrements() {
		return usableIncrements;
	}

	/**
	 *
	 * Returns the list of usable (successfully initialized) feature lines in the file.
	 *
	 * @return usableFeatures
	 */
	public final LinkedList getUsableFeatures() {
		return usableFeatures;
	}

	/**
	 *
	 * Determines whether a superseding line was read from this file.
	 *
	 * @return superseding
	 */
	public final boolean isSuperseding() {
		return superseding;
	}
}
