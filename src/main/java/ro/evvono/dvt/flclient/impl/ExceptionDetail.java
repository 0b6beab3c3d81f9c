/*
 * Holds one exception's message and printed stack trace, which DiagnosticLog.formatEntry writes as
 * indented lines.
 */
package ro.evvono.dvt.flclient.impl;

final class ExceptionDetail {
	final String message;
	final String stackTrace;
	
	private DiagnosticLog owner;

	ExceptionDetail(final DiagnosticLog instance, final String message, final String stackTrace) {
		this.owner = instance;
		this.message = message;
		this.stackTrace = stackTrace;
	}
}
