/*
 * Four log levels whose toString returns a resolved label; formatEntry prints it first in each
 * entry, and log drops TRACE unless tracing is enabled.
 */
package ro.evvono.dvt.flclient.impl;

import strings.lookup.StringResolver;

enum LogLevel {

	ERROR (StringResolver.INSTANCE.resolveString(-5022166674911679806L)), 
	INFO  (StringResolver.INSTANCE.resolveString(5605301965367641896L)), 
	DEBUG (StringResolver.INSTANCE.resolveString(-6910832155197454005L)), 
	TRACE (StringResolver.INSTANCE.resolveString(660260225259642700L));

	
	private final String label;
	
	private LogLevel(final String nameGiven) {
		label = nameGiven;
	}
	
	@Override
	public final String toString() {
		return label;
	}
}
