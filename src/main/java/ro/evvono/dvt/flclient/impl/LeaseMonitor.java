package ro.evvono.dvt.flclient.impl;

/**
 * A held licence lease that PeriodicTaskThread polls every heartbeatMillis.
 */
interface LeaseMonitor {

	/** Renews or checks the lease once; a failure is logged by the caller. */
	void poll() throws Exception;
}
