package ro.evvono.dvt.flclient.impl;

/**
 * A licence source known to SourceRegistry.
 */
interface ReaderDefinition {

	/** One line naming the source, for the diagnostics block. */
	String describe();
}
