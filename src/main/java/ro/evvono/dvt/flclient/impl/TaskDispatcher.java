/*
 * Serialises work onto one daemon thread from a single-thread executor, so queued tasks never keep
 * the JVM alive. dispatch blocks until the task ends and rethrows its failure in the caller, while
 * dispatchAsync only queues the task.
 */
package ro.evvono.dvt.flclient.impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one at a time, in order, on a single daemon thread.
 */
enum TaskDispatcher {

	INSTANCE;

	private volatile Thread worker;

	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		final Thread thread = new Thread(r, "TaskDispatcher");
		thread.setDaemon(true);
		// Recording the created thread lets dispatch detect calls made from inside a running task.
		worker = thread;
		return thread;
	});

	/**
	 * Runs the task on the dispatcher and waits for it; on the dispatcher thread itself it runs
	 * at once, since waiting there would never end.
	 */
	final void dispatch(final Runnable task) {
		if (Thread.currentThread() == worker) {
			task.run();
			return;
		}

		try {
			executor.submit(task).get();
		} catch (final InterruptedException e) {
			// The wait ends with the interrupt flag restored; the task stays queued and may still
			// run.
			Thread.currentThread().interrupt();
		} catch (final ExecutionException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			// A Runnable declares no checked exceptions, so any cause that is not a
			// RuntimeException is taken to be an Error and rethrown unchanged.
			throw (Error) e.getCause();
		}
	}

	/**
	 * Queues the task behind those already queued and returns at once.
	 */
	final void dispatchAsync(final Runnable task) {
		executor.execute(task);
	}
}
