/*
 * Single-instance logger that formats each entry with a level label and local timestamp, keeps
 * recent entries in two alternating in-memory buffers, and hands every entry to registered
 * listeners. Each entry is also queued as a file write on TaskDispatcher, and is echoed to stderr
 * when RuntimeConfig.traceEnabled is set. A header of system properties and environment variables
 * is built once in the constructor. That header opens every log file and every report, followed by
 * a diagnostics block that is rebuilt on each use and lists host ids, sources, feature cache
 * status, gates, the idle limit and sampled stack ids. install() must run before any file is
 * opened or shutdown cleanup is registered.
 */
package ro.evvono.dvt.flclient.impl;

import com.app.core.LicenseException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import strings.lookup.StringResolver;

enum DiagnosticLog {

	INSTANCE;
	
	/**
	 * Thirty spaces that start each continuation line of a message, so only the first line of an
	 * entry begins at the left margin.
	 */
	private final String continuationIndent = new String(new char[30]).replace('\0', ' ');
	/**
	 * Two spaces before header entries and section titles. entryIndent (four spaces) marks items
	 * inside a section and, added after continuationIndent, exception lines.
	 */
	private final String sectionIndent      = new String(new char[2]).replace('\0', ' ');
	private final String entryIndent        = new String(new char[4]).replace('\0', ' ');
	
	/**
	 * Used by formatEntry with LocalDateTime.now(), so timestamps are in the local time zone.
	 */
	private final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern(StringResolver.INSTANCE.resolveString(Long.valueOf(8805804927883992817L)));
	/**
	 * Built once, so the environment and property values it shows are those seen at startup, not
	 * current ones.
	 */
	private final String header;


	/**
	 * Starts at construction time, so the first sample can happen only once sweepIntervalMillis
	 * has passed after construction.
	 */
	private volatile long lastStackTime = System.currentTimeMillis();
	/**
	 * Maps a compressed trace to its id; insertion order lets stackId evict the oldest trace
	 * first. Guarded by the instance lock.
	 */
	private final LinkedHashMap<String, Long> stackIds = new LinkedHashMap<String, Long>();
	/**
	 * Starts at -1 so the first id is 0; it only grows, so an evicted trace's id is not handed out
	 * again.
	 */
	private long stackIdCounter = -1;

	/**
	 * Only drops TRACE entries in log(); the stderr echo in write() follows
	 * RuntimeConfig.traceEnabled instead.
	 */
	private boolean traceEnabled ;
	
	private final Set<Consumer<String>> listeners = Collections.synchronizedSet(new LinkedHashSet<Consumer<String>>());
	
	/**
	 * Entries go to buffers[activeBuffer]; when it passes maxBufferChars the other one becomes
	 * active and is emptied, so memory holds the last full buffer plus the current one.
	 */
	private final StringBuilder[] buffers = new StringBuilder[] {new StringBuilder(), new StringBuilder()};
	private int activeBuffer = 0;
	
	/**
	 * Index 0 is the live file; index 1 is the rotated file that write() moves it to.
	 */
	private final Path[] logPaths = new Path [] {
			Paths.get(RuntimeConfig.logDir, RuntimeConfig.logFileName), 
			Paths.get(RuntimeConfig.logDir, RuntimeConfig.logFileName + StringResolver.INSTANCE.resolveString(Long.valueOf(1709464157265079686L)))
	};
	/**
	 * Counts only entry characters written since openFile; the header and diagnostics written at
	 * open are not included.
	 */
	private int fileSize = 0;
	/**
	 * Null while the file is disabled, not yet opened, or closed after an error or at rotation;
	 * write tasks check it before use.
	 */
	private BufferedWriter logWriter;

	
	DiagnosticLog() {

		final StringBuilder headers = new StringBuilder();
		headers.append(StringResolver.INSTANCE.resolveString(Long.valueOf(2549209129409228758L)));
		// System properties are read with a default, so each of these entries is printed even when
		// the property is missing.
		appendEntry(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(1794894844987367466L)), System.getProperty(StringResolver.INSTANCE.resolveString(Long.valueOf(-3326066702825432110L)), StringResolver.INSTANCE.resolveString(Long.valueOf(-6088871574026378532L))));
		appendEntry(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(7911583618620128154L)), System.getProperty(StringResolver.INSTANCE.resolveString(Long.valueOf(8853444392409962688L)), StringResolver.INSTANCE.resolveString(Long.valueOf(-3143446542602205122L))));
		appendEntry(headers, sectionIndent, "pid", RuntimeConfig.processId);
		appendEntry(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(-8494028184443550129L)), SystemInfo.getInstance().getUserName());
		appendEntry(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(-7666389024716992619L)), SystemInfo.getInstance().getSystemId());

		headers.append('\n');
		headers.append(StringResolver.INSTANCE.resolveString(Long.valueOf(-7426893052962357700L)));
		
		// These names, and any passed alwaysList = true, are always listed, with a placeholder when
		// unset; the rest appear only when set.
		for (final String envName : RuntimeConfig.listedEnvNames) {
			appendEnv(headers, sectionIndent, envName, true);
		}

		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(6906149630747914610L)), true);
		// A suffix is passed here, and is printed after the value only when the variable is set,
		// since alwaysList is false.
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(30264304927818692L)), StringResolver.INSTANCE.resolveString(Long.valueOf(-5727558868953203691L)), false);
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(-5280429017220727222L)), false);
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(1277373086709849060L)), StringResolver.INSTANCE.resolveString(Long.valueOf(-9161356953358167518L)), false);
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(-5693283286674304421L)), false);
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(-3674380908879105364L)), false);
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(-5135266989296457665L)), false);

		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(6299905036767953317L)), false);
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(1176089665387826969L)), false);
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(6443170592819695545L)), false);
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(-8837902837463325214L)), false);
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(-805964166784363941L)), false);

		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(-5662802777777613574L)), false);
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(2243480672403792601L)), false);
		appendEnv(headers, sectionIndent, StringResolver.INSTANCE.resolveString(Long.valueOf(-9124564742246058657L)), false);
		
		// Formatting the header as an INFO entry gives it the level, timestamp and continuation
		// indent of any other entry.
		header = formatEntry(LogLevel.INFO, headers.toString(), null);
		traceEnabled = RuntimeConfig.traceEnabled;
	}

	/**
	 * The shutdown hook closes the file and, unless keepLogFiles is set, deletes both log files.
	 * The file is opened on the dispatcher, like the file writes queued by write().
	 */
	final void install() {
		// Registered before the file opens, so cleanup runs at exit even if openFile never
		// succeeds.
		Runtime.getRuntime().addShutdownHook(new Thread(this::deleteLogFiles));

		// Write tasks that run before this one find logWriter null and leave the entry out of the
		// file.
		TaskDispatcher.INSTANCE.dispatchAsync(this::openFile);

		// The header reaches stderr once here; later entries are echoed by write() under the same
		// flag.
		if (RuntimeConfig.traceEnabled) {
			System.err.println(header);
		}
	}

	
	/**
	 * The change is logged at INFO before the flag is set, so the notice is kept whether tracing
	 * is turned on or off.
	 */
	final void setTraceEnabled(final boolean traceEnabled) {
		log(LogLevel.INFO, StringResolver.INSTANCE.resolveString(Long.valueOf(-5337999691869457823L)) + (traceEnabled ? StringResolver.INSTANCE.resolveString(Long.valueOf(8008505297448283238L)) : StringResolver.INSTANCE.resolveString(Long.valueOf(-3332450412194435075L))));
		this.traceEnabled = traceEnabled;
	}

	/**
	 * Null is ignored and a listener added twice is held once; each registered listener later gets
	 * every formatted entry in its own dispatched task.
	 */
	final void addListener(final Consumer<String> listener) {
		if (listener == null) {
			return;
		}

		listeners.add(listener);
	}

	final void removeListener(final Consumer<String> listener) {
		if (listener == null) {
			return;
		}

		listeners.remove(listener);
	}

	/**
	 * Header, then a freshly built diagnostics block, then the older buffer before the active one,
	 * so entries read in time order.
	 */
	final String getReport() {
		final StringBuilder builder = new StringBuilder();
		builder.append(header);
		builder.append(buildDiagnostics());

		// Held for both appends so a buffer switch in write() cannot happen between them.
		synchronized (buffers) {
			builder.append(buffers[(activeBuffer + 1) % 2]);
			builder.append(buffers[activeBuffer]);
		}

		return builder.toString();
	}

	/**
	 * Samples at most once per sweepIntervalMillis. A maxStackSamples of zero or less turns
	 * sampling off, since it is also the cap on how many traces stackId keeps. The log entry
	 * carries only the id; the trace itself appears in the diagnostics block.
	 */
	final void sampleStack(final long currentTime) {
		// Logged on every call, before the checks, so with tracing on it shows calls that end up
		// skipping the sample.
		log(LogLevel.TRACE, StringResolver.INSTANCE.resolveString(Long.valueOf(-7295335603209051564L)));

		try {
			if (RuntimeConfig.maxStackSamples <= 0) {
				return;
			}

			// Example: with sweepIntervalMillis 60000 and lastStackTime 1000, a call at 50000
			// returns here, while a call at 61000 samples and sets lastStackTime to 61000.
			if (currentTime - lastStackTime < RuntimeConfig.sweepIntervalMillis) {
				return;
			}

			lastStackTime = currentTime;
			final String st = currentStackTrace();
			// Kept when currentStackTrace returns null because capture or compression failed.
			String entry = StringResolver.INSTANCE.resolveString(-6046014611969325073L);
			if (st != null) {
				entry = stackId(st);
			}

			log(LogLevel.DEBUG, StringResolver.INSTANCE.resolveString(Long.valueOf(8302285056297172932L)) + entry + StringResolver.INSTANCE.resolveString(Long.valueOf(6356024424047499647L)));
		} catch (final Exception exc) {
			log(LogLevel.ERROR, exc);
		}
	}

	/**
	 * Identical compressed traces share one id. Before adding a new trace, oldest entries are
	 * removed until fewer than maxStackSamples remain. Example: with maxStackSamples 3 and ids 0,
	 * 1 and 2 held, a new trace evicts 0 and gets 3. If the limit was lowered from 3 to 1, all
	 * three are evicted first.
	 */
	private synchronized String stackId(final String stackTrace) {
		Long stackId;
		if ((stackId = stackIds.get(stackTrace)) != null) {
			return stackId.toString();
		}

		final Iterator<Map.Entry<String, Long>> it = stackIds.entrySet().iterator();
		while (it.hasNext() && stackIds.size() >= RuntimeConfig.maxStackSamples) {
			it.next();
			it.remove();
		}

		stackIds.put(stackTrace, ++stackIdCounter);
		return Long.toString(stackIdCounter);
	}

	/**
	 * All three overloads drop TRACE while traceEnabled is false and pass anything else to write()
	 * with the file enabled.
	 */
	final void log(final LogLevel level, final String message, final Exception exc) {
		if (!traceEnabled && level == LogLevel.TRACE) {
			return;
		}

		write(level, message, exc, false);
	}

	final void log(final LogLevel level, final Exception exc) {
		if (!traceEnabled && level == LogLevel.TRACE) {
			return;
		}

		write(level, null, exc, false);
	}

	final void log(final LogLevel level, final String message) {
		if (!traceEnabled && level == LogLevel.TRACE) {
			return;
		}

		write(level, message, null, false);
	}

	/**
	 * With skipFile true the entry is kept in memory, on stderr and with listeners, but is not
	 * queued for the file. File errors use it, so a failing file cannot queue more writes to
	 * itself.
	 */
	private void write(final LogLevel level, final String message, final Exception exc, final boolean skipFile) {
		// Formatted once, before any lock, so the timestamp is the time of the call and the same
		// text reaches buffer, file, stderr and listeners.
		final String entry = formatEntry(level, message, exc);

		synchronized (buffers) {
			buffers[activeBuffer].append(entry);

			// The entry that crosses the limit stays in the old buffer. Example: maxBufferChars
			// 1000, buffer 0 holds 980 chars, a 50-char entry makes 1030, so buffer 1 becomes
			// active and is replaced with an empty builder.
			if (buffers[activeBuffer].length() > RuntimeConfig.maxBufferChars) {
				activeBuffer = (activeBuffer + 1) % 2;
				buffers[activeBuffer] = new StringBuilder();
			}
		}

		// A maxLogFileChars of 0 disables the file; otherwise it is the size, in characters, at
		// which the file rotates.
		if (!skipFile && RuntimeConfig.maxLogFileChars != 0) {
			// The entry is captured now but written later on the dispatcher, so logWriter is
			// checked inside the task, not when it is queued.
			TaskDispatcher.INSTANCE.dispatchAsync(() -> {
				if (logWriter != null) {
					try {
						logWriter.write(entry);
						logWriter.flush();
						fileSize += entry.length();
					} catch (final IOException exc1) {
						// skipFile true keeps a write error from queuing another file write.
						// closeFile then nulls logWriter, so later tasks skip the file.
						write(LogLevel.DEBUG, StringResolver.INSTANCE.resolveString(Long.valueOf(2758360689241543402L)) + logPaths[0].toAbsolutePath(), exc1, true);
						closeFile();
					}

					// Rotation closes the file, moves it over the older rotated file, and reopens,
					// which resets fileSize. openFile runs whether or not the move worked, and
					// starts the new file with the header.
					if (fileSize >= RuntimeConfig.maxLogFileChars) {
						closeFile();

						try {
							Files.move(logPaths[0], logPaths[1], StandardCopyOption.REPLACE_EXISTING);
						} catch (final IOException exc1) {
							write(LogLevel.DEBUG, StringResolver.INSTANCE.resolveString(Long.valueOf(3803053121039792420L)) + logPaths[1].toAbsolutePath(), exc1, true);
						}

						openFile();
					}
				}
			});
		}

		if (RuntimeConfig.traceEnabled) {
			System.err.println(entry);
		}

		// Iterating a synchronizedSet needs its lock held; each listener gets its own dispatched
		// task, so listeners run on the dispatcher, not the caller.
		synchronized (listeners) {
			for (final Consumer<String> listener : listeners) {
				TaskDispatcher.INSTANCE.dispatch(() -> listener.accept(entry));
			}
		}
	}

	/**
	 * FileWriter replaces any existing live file. On failure logWriter stays null, and no write
	 * task reopens the file, since rotation is reached only while logWriter is non-null.
	 */
	private void openFile() {
		if (RuntimeConfig.maxLogFileChars == 0) {
			return;
		}

		try {
			fileSize = 0;
			logWriter = new BufferedWriter(new FileWriter(logPaths[0].toFile()));
			logWriter.write(header);
			logWriter.write(buildDiagnostics());
			logWriter.flush();
		} catch (final IOException exc) {
			logWriter = null;
			write(LogLevel.DEBUG, StringResolver.INSTANCE.resolveString(Long.valueOf(4969456586130451623L)) + logPaths[0].toAbsolutePath(), exc, true);
		}
	}

	private void closeFile() {
		if (logWriter == null) {
			return;
		}

		// The finally nulls logWriter even when close fails, so no task writes to a half-closed
		// writer.
		try {
			logWriter.close();
		} catch (final IOException exc1) {
			write(LogLevel.DEBUG, StringResolver.INSTANCE.resolveString(Long.valueOf(-4701205128643231831L)) + logPaths[0].toAbsolutePath(), exc1, true);
		} finally {
			logWriter = null;
		}
	}

	/**
	 * Runs at shutdown. keepLogFiles keeps both files; otherwise both are removed, and a file that
	 * is already gone is ignored.
	 */
	private void deleteLogFiles() {
		// Closed before deleting, so buffered text is flushed and the handle released.
		closeFile();

		if (RuntimeConfig.keepLogFiles) {
			return;
		}

		for (final Path path : logPaths) {
			try {
				Files.delete(path);
			} catch (final IOException e) {
			}
		}
	}
	/**
	 * Layout is "LEVEL [timestamp] message" plus a newline. Each line break in the message, \r\n
	 * included, becomes \n plus continuationIndent, and a null message prints "-". Example:
	 * "a\r\nb" becomes "a", a newline, thirty spaces, then "b". Exception details follow, with
	 * each message and stack line indented by continuationIndent plus entryIndent; a null
	 * exception message prints as "null".
	 */
	private String formatEntry(final LogLevel level, final String message, final Exception exc) {
		final StringBuilder builder = new StringBuilder();
		builder.append(level.toString())
				.append(" [")
				.append(LocalDateTime.now().format(timestampFormat))
				.append("] ");
		builder.append(message == null ? "-" : message.replaceAll("\\R", "\n" + continuationIndent))
				.append("\n");

		if (exc != null) {
			final List<ExceptionDetail> details = collectDetails(exc);

			for (final ExceptionDetail detail : details) {
				builder.append(continuationIndent)
						.append(entryIndent)
						.append(detail.message)
						.append("\n");
				builder.append(detail.stackTrace.replaceAll("(?m)^", continuationIndent + entryIndent))
						.append("\n");
			}
		}

		return builder.toString();
	}

	/**
	 * LicenseException goes to its own overload; any other exception gives exactly one detail.
	 */
	private List<ExceptionDetail> collectDetails(final Exception exc) {
		if (exc instanceof LicenseException) {
			return collectDetails((LicenseException) exc);
		}

		return singleDetail(exc);
	}

	/**
	 * A MultiLicenseException is flattened depth-first in getCauses order, so nested multiples add
	 * all their leaf causes and an empty cause list adds nothing. Other license exceptions give
	 * one detail each.
	 */
	private java.util.List<ExceptionDetail> collectDetails(final LicenseException exc) {
		final java.util.List<ExceptionDetail> details = new LinkedList<ExceptionDetail>();
		String message;
		String stackTrace;

		if (exc instanceof com.app.core.MultiLicenseException) {
			for (final LicenseException cause : ((com.app.core.MultiLicenseException) exc).getCauses()) {
				details.addAll(collectDetails(cause));
			}
		} else {
			try {
				message = exc.getMessage();
			} catch (final Exception exc1) {
				// If getMessage throws, the text is built from the exception's error and detail
				// codes instead.
				message = StringResolver.INSTANCE.resolveString(-1468873411252492921L) + exc.getErrorCode() + StringResolver.INSTANCE.resolveString(-5761034890733554598L) + exc.getDetailCode() + StringResolver.INSTANCE.resolveString(-1536563194244860551L);
			}

			try {
				stackTrace = stackTraceOf(exc);
			} catch (final Exception exc1) {
				// If printing the trace fails, the trace of that failure is used in its place
				// after a fixed prefix.
				stackTrace = StringResolver.INSTANCE.resolveString(653137120681555455L) + stackTraceOf(exc1);
			}

			details.add(new ExceptionDetail(this, message, stackTrace));
		}

		return details;
	}

	/**
	 * Failures of getMessage or printStackTrace are replaced by fixed text naming Exception, so
	 * the list always holds one detail.
	 */
	private List<ExceptionDetail> singleDetail(final Exception exc) {
		String message = null;
		String stackTrace = null;

		try {
			message = exc.getMessage();
		} catch (final Exception exc1) {
			message = StringResolver.INSTANCE.resolveString(3600025259063640689L) + Exception.class.getCanonicalName() + StringResolver.INSTANCE.resolveString(-7821298019962506145L);
		}

		try {
			stackTrace = stackTraceOf(exc);
		} catch (final Exception exc1) {
			stackTrace = StringResolver.INSTANCE.resolveString(-645917300613758614L) + Exception.class.getCanonicalName() + StringResolver.INSTANCE.resolveString(6119745577970185558L);
		}

		return Collections.singletonList(new ExceptionDetail(this, message, stackTrace));
	}

	/**
	 * printStackTrace includes causes and suppressed exceptions, so the string may span many
	 * lines.
	 */
	private static String stackTraceOf(final Exception exc) {
		final StringWriter sWriter = new StringWriter();
		exc.printStackTrace(new PrintWriter(sWriter));
		return sWriter.toString();
	}

	/**
	 * Rebuilt on each call from current state and returned as one INFO entry, so a report and a
	 * newly opened file each show the state at that moment.
	 */
	private String buildDiagnostics() {
		final StringBuilder diagnostics = new StringBuilder();

		diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(-1820138817373496662L)));

		diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(3083995804586309402L))).append(sectionIndent).append(StringResolver.INSTANCE.resolveString(Long.valueOf(6444635427050365194L)));

		final Set<String> hostIds = HostIdentifiers.getCachedHostIds();
		// A null and an empty host id set each print their own fixed line, so the two cases stay
		// distinguishable.
		if (hostIds == null) {
			diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(-5623373965380994308L))).append(entryIndent).append(StringResolver.INSTANCE.resolveString(Long.valueOf(598328575014092232L)));
		} else if (hostIds.isEmpty()) {
			diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(4796796124253410186L))).append(entryIndent).append(StringResolver.INSTANCE.resolveString(Long.valueOf(8576325184258344286L)));
		} else {
			for (final String hostId : hostIds) {
				diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(7496982466862244149L))).append(entryIndent).append(hostId);
				
			}
		}
		
		diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(3421332352366621250L))).append(sectionIndent).append(StringResolver.INSTANCE.resolveString(Long.valueOf(5414275117331381710L)));

		
		for (final ReaderDefinition readerDefinition : SourceRegistry.INSTANCE.getSources()) {
			diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(-7826056991558697093L))).append(entryIndent).append(readerDefinition.describe());
		}
		
		diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(3107549667671845688L))).append(sectionIndent).append(StringResolver.INSTANCE.resolveString(Long.valueOf(6857373577836206198L)) + FeatureCache.INSTANCE.status());
		
		diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(4328502305394555230L))).append(sectionIndent).append(StringResolver.INSTANCE.resolveString(Long.valueOf(-8514507194139921895L)));
		
		// The gate snapshot is listed as key/value entries, one per gate.
		for (final Map.Entry<String, String> entry : GateRegistry.INSTANCE.snapshot().entrySet()) {
			appendEntry(diagnostics, entryIndent, entry.getKey(), entry.getValue());
		}
		
		diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(6547565724012451687L))).append(sectionIndent).append(StringResolver.INSTANCE.resolveString(Long.valueOf(5719690575850774808L)));
		
		// Long.MAX_VALUE gets its own fixed text. Any other value is shown in whole minutes,
		// rounded down: 90000 ms prints as 1.
		if (RuntimeConfig.maxIdleMillis == Long.MAX_VALUE) {
			diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(-2998428632519719896L))).append(entryIndent).append(StringResolver.INSTANCE.resolveString(Long.valueOf(-6073009103768551032L)));
		} else {
			diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(2012055452795458010L))).append(entryIndent).append(TimeUnit.MILLISECONDS.toMinutes(RuntimeConfig.maxIdleMillis)).append(StringResolver.INSTANCE.resolveString(Long.valueOf(-1187394439175388239L)));
		}

		// Lists each sampled stack id with its compressed trace, so ids in DEBUG entries can be
		// matched here.
		// Read under the same lock as stackId, which changes the map.
		synchronized (this) {
			if (!stackIds.isEmpty()) {
				diagnostics.append(StringResolver.INSTANCE.resolveString(Long.valueOf(-2300171268480388852L))).append(sectionIndent).append(StringResolver.INSTANCE.resolveString(Long.valueOf(-2730112946719215065L)));
				for (final Map.Entry<String, Long> entry : stackIds.entrySet()) {
					appendEntry(diagnostics, entryIndent, entry.getValue().toString(), entry.getKey());
				}
			}
		}

		return formatEntry(LogLevel.INFO, diagnostics.toString(), null);
	}

	/**
	 * Writes a fixed prefix, the indent, the key, a fixed separator and the value; a null value is
	 * appended as "null".
	 */
	private static void appendEntry(final StringBuilder builder, final String indent, final String key, final String value) {
		builder.append(StringResolver.INSTANCE.resolveString(Long.valueOf(7275270066579715802L)))
				.append(indent)
				.append(key)
				.append(StringResolver.INSTANCE.resolveString(Long.valueOf(6978170142387848475L)))
				.append(value);
	}

	/**
	 * alwaysList lists the entry even when the variable is unset; otherwise it appears only when set.
	 * The name is trimmed for the lookup but printed as given. A non-null suffix is appended
	 * after the value.
	 */
	private static void appendEnv(final StringBuilder builder, final String indent, final String name, final String suffix, final boolean alwaysList) {
		final String value = System.getenv(name.trim());
		if (alwaysList || value != null) {
			appendEntry(builder, indent, name, value == null ? StringResolver.INSTANCE.resolveString(Long.valueOf(-8739040138527370657L)) : value);
			// With alwaysList true and the variable unset, the suffix follows the placeholder as
			// well.
			if (suffix != null) {
				builder.append(' ').append(suffix);
			}
		}
	}

	private static void appendEnv(final StringBuilder builder, final String indent, final String name, final boolean alwaysList) {
		appendEnv(builder, indent, name, null, alwaysList);
	}

	/**
	 * Captures the calling thread's frames, including this method's own, and joins them with \n.
	 * The same call path therefore gives the same string and, through stackId, the same id.
	 * Returns null on failure.
	 */
	private static String currentStackTrace() {
		try {
			final String stackTrace = Arrays.stream(Thread.currentThread().getStackTrace())
					.map(x -> x.toString())
					.collect(Collectors.joining("\n"));
			return compress(stackTrace);
		} catch (final Exception exc) {
			return null;
		}
	}

	/**
	 * finish() writes the gzip trailer before the bytes are read. getBytes uses the platform
	 * default charset. Base64 output has no line breaks, so the trace stays on one line of the
	 * diagnostics block.
	 */
	private static String compress(final String data) {
		if (data == null) {
			return null;
		}

		try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				GZIPOutputStream zipOut = new GZIPOutputStream(byteOut)) {

			zipOut.write(data.getBytes());
			zipOut.finish();
			zipOut.flush();
			return Base64.getEncoder().encodeToString(byteOut.toByteArray());
		} catch (final Exception exc) {
			return null;
		}
	}

}
