/*
 * Holds process-wide transaction counters as static atomics, so any thread can update or read them
 * without locking. TransactionManagerImpl.begin raises the active count, and other callers lower
 * it or count outcomes. Nothing here resets a counter, so every value covers the whole life of the
 * JVM.
 */
package jeus.transaction;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The counters of the transactions this TM has run.
 */
public final class JTAStatisticsProvider {
	/**
	 * begin increments this counter, and decrementActiveCount lowers it; it is a current gauge
	 * rather than a running total.
	 */
	private static final AtomicLong activeCount = new AtomicLong();
	private static final AtomicLong committedCount = new AtomicLong();
	private static final AtomicLong rolledbackCount = new AtomicLong();
	private static final AtomicLong timeOutCount = new AtomicLong();
	private static final AtomicLong activeTimeOutCount = new AtomicLong();
	private static final AtomicLong timeOutRolledbackCount = new AtomicLong();
	/**
	 * A sum of milliseconds rather than a count: for example, two calls with 40 and 60 leave it at
	 * 100.
	 */
	private static final AtomicLong executionTime = new AtomicLong();

	public static void incrementActiveCount() {
		activeCount.incrementAndGet();
	}

	public static void decrementActiveCount() {
		activeCount.decrementAndGet();
	}

	public static void incrementCommittedCount() {
		committedCount.incrementAndGet();
	}

	public static void incrementRolledbackCount() {
		rolledbackCount.incrementAndGet();
	}

	public static void incrementTimeOutCount() {
		timeOutCount.incrementAndGet();
	}

	public static void incrementActiveTimeOutCount() {
		activeTimeOutCount.incrementAndGet();
	}

	public static void incrementTimeOutRolledbackCount() {
		timeOutRolledbackCount.incrementAndGet();
	}

	/**
	 * The value is added as given with no check, so a negative argument lowers the total.
	 */
	public static void addExecutionTime(long millis) {
		executionTime.addAndGet(millis);
	}

	public static long getActiveCount() {
		return activeCount.get();
	}

	public static long getCommittedCount() {
		return committedCount.get();
	}

	public static long getRolledbackCount() {
		return rolledbackCount.get();
	}

	public static long getTimeOutCount() {
		return timeOutCount.get();
	}

	public static long getActiveTimeOutCount() {
		return activeTimeOutCount.get();
	}

	public static long getTimeOutRolledbackCount() {
		return timeOutRolledbackCount.get();
	}

	public static long getExecutionTime() {
		return executionTime.get();
	}
}
