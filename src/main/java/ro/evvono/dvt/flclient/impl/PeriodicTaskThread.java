/*
 * Daemon thread that polls, in an endless loop, each non-null LeaseMonitor stored as a value in
 * the given map, then sleeps heartbeatMillis. Each round works on an array copy of the values
 * taken at its start. Poll failures and interrupts are logged at DEBUG and the loop carries on.
 */
package ro.evvono.dvt.flclient.impl;

import java.util.Map;

import strings.lookup.StringResolver;

final class PeriodicTaskThread extends Thread {
	
	private final Map tasks;

	PeriodicTaskThread(final Map tasks) {
		super(StringResolver.INSTANCE.resolveString(Long.valueOf(74038515833460462L)));
		setDaemon(true);
		this.tasks = tasks;
	}
	

	@Override
	public final void run() {
		while (true) {			
			for (final LeaseMonitor task : (LeaseMonitor[]) tasks.values().toArray(new LeaseMonitor[0])) {
				try {		
					if(task != null) {
						task.poll();
					}
				} catch (final Exception e) {
					DiagnosticLog.INSTANCE.log(LogLevel.DEBUG, e);
				}
			}
			
			try {				
				Thread.sleep(RuntimeConfig.heartbeatMillis);
			} catch (final InterruptedException e) {
				Thread.interrupted();
				DiagnosticLog.INSTANCE.log(LogLevel.DEBUG, e);
			}
		}
	}

	
}
