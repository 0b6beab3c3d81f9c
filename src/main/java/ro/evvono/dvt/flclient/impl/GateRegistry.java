/*
 * Single process-wide Hashtable from gate name to state; snapshot copies it into a TreeMap, so
 * callers get entries in name order and later changes never reach the copy.
 */
package ro.evvono.dvt.flclient.impl;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Named gates and their states.
 */
enum GateRegistry {

	INSTANCE;

	private final Hashtable<String, String> gates = new Hashtable<String, String>();

	/** A sorted copy of the gates and their states. */
	final Map<String, String> snapshot() {
		return new TreeMap<String, String>(gates);
	}
}
