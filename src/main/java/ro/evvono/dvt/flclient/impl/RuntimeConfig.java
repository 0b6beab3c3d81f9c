/*
 * Keeps process-wide settings as plain mutable static fields. They are set when the class
 * initialises, and any code in the package can read or reassign them, with no volatile or locking.
 * Several values are derived: the log file name and processId share one pid, so pid 4242 gives
 * flclient-4242.log in the temp folder. The buffer limit 1 << 20 is 1,048,576 characters, and the
 * file limit 10 << 20 is ten times that. The probe reply is the US-ASCII bytes of the package
 * name, a slash and BuildInfo.VERSION.
 */
package ro.evvono.dvt.flclient.impl;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import ro.evvono.dvt.flclient.BuildInfo;

/**
 * Process-wide settings read by DiagnosticLog, PeriodicTaskThread, PortChecker and ProbeServer.
 */
final class RuntimeConfig {

	/** Folder of the diagnostic log files. */
	static String logDir = System.getProperty("java.io.tmpdir");
	/** Name of the live log file; the rotated copy adds a suffix. */
	static String logFileName = "flclient-" + ProcessHandle.current().pid() + ".log";
	/** This process's id, printed in the log header. */
	static String processId = Long.toString(ProcessHandle.current().pid());
	/** Environment variables always listed in the log header. */
	static String[] listedEnvNames = new String[] {"LM_PROJECT"};
	/** Echoes the header and every entry to stderr; also the initial state of DiagnosticLog's TRACE filter. */
	static boolean traceEnabled = false;
	/** How many sampled stack traces are kept; zero or less turns sampling off. */
	static int maxStackSamples = 100;
	/** Least time between two stack samples. */
	static long sweepIntervalMillis = 60000L;
	/** Size, in characters, at which an in-memory log buffer is swapped. */
	static int maxBufferChars = 1 << 20;
	/** Size, in characters, at which the log file rotates; 0 disables the file. */
	static int maxLogFileChars = 10 << 20;
	/** Keeps both log files at shutdown. */
	static boolean keepLogFiles = false;
	/** Idle limit; Long.MAX_VALUE means none. */
	static long maxIdleMillis = Long.MAX_VALUE;
	/** Sleep between two polls of the lease monitors. */
	static long heartbeatMillis = 30000L;
	/** Address the probe server binds and PortChecker probes: this machine's loopback. */
	static byte[] loopbackAddress = InetAddress.getLoopbackAddress().getAddress();
	/** What a probe server writes to each connection, so another instance recognises it. */
	static byte[] probeReply = ("ro.evvono.dvt.flclient/" + BuildInfo.VERSION).getBytes(StandardCharsets.US_ASCII);

	/**
	 * Private and empty, so the class is used only through its static fields.
	 */
	private RuntimeConfig() {
	}
}
