package jeus.util.pool;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs entries after a delay on daemon threads. An entry is scheduled at most once at a time:
 * scheduling it again replaces the earlier run, and cancel(entry) drops it.
 */
public final class ScheduledExecutor {
	private static final ScheduledExecutor instance = new ScheduledExecutor();

	private final ScheduledThreadPoolExecutor executor;
	private final ConcurrentHashMap<Runnable, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<Runnable, ScheduledFuture<?>>();

	private ScheduledExecutor() {
		executor = new ScheduledThreadPoolExecutor(2, r -> {
			Thread t = new Thread(r, "tm-timer");
			t.setDaemon(true);
			return t;
		});
		executor.setRemoveOnCancelPolicy(true);
	}

	public static ScheduledExecutor getInstance() {
		return instance;
	}

	public void schedule(Runnable entry, long millis) {
		ScheduledFuture<?> earlier = scheduled.put(entry, executor.schedule(entry, millis, TimeUnit.MILLISECONDS));
		if (earlier != null)
			earlier.cancel(false);
	}

	public void cancel(Runnable entry) {
		ScheduledFuture<?> future = scheduled.remove(entry);
		if (future != null)
			future.cancel(false);
	}
}
