/*
 * Single process-wide Vector of sources; passing a typed array to toArray yields a
 * ReaderDefinition[], so the cast holds.
 */
package ro.evvono.dvt.flclient.impl;

import java.util.Vector;

/**
 * The licence sources in use.
 */
enum SourceRegistry {

	INSTANCE;

	private final Vector sources = new Vector();

	/** A copy, so callers can iterate while sources change. */
	final ReaderDefinition[] getSources() {
		return (ReaderDefinition[]) sources.toArray(new ReaderDefinition[0]);
	}
}
