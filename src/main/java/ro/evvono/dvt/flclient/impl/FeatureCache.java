/*
 * Single process-wide table keyed by name; status() reports its size as text, for example "0
 * cached" when it is empty.
 */
package ro.evvono.dvt.flclient.impl;

import java.util.Hashtable;

/**
 * Features already checked out, by name.
 */
enum FeatureCache {

	INSTANCE;

	private final Hashtable features = new Hashtable();

	/** How many features the cache holds. */
	final String status() {
		return features.size() + " cached";
	}
}
