package ro.evvono.dvt.flclient.impl;

import app.constants.u2cc_2;

/**
 * toString gives the label printed at the start of each entry. Only TRACE is ever filtered.
 */
enum LogLevel {

	ERROR (u2cc_2.ˌ.ˌs(-5022166674911679806L)), 
	INFO  (u2cc_2.ˌ.ˌs(5605301965367641896L)), 
	DEBUG (u2cc_2.ˌ.ˌs(-6910832155197454005L)), 
	TRACE (u2cc_2.ˌ.ˌs(660260225259642700L));

	
	private final String label;
	
	private LogLevel(final String nameGiven) {
		label = nameGiven;
	}
	
	@Override
	public final String toString() {
		return label;
	}
}
