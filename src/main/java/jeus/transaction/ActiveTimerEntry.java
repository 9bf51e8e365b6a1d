package jeus.transaction;

import static jeus.util.message.JeusMessage_TM1._3630;
import static jeus.util.message.JeusMessage_TM1._3630_LEVEL;

import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduledExecutor;

/**
 * The active timeout of a coordinator, run by the ScheduledExecutor.
 */
public final class ActiveTimerEntry implements Runnable {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transaction");

	private final Coordinator coordinator;

	public ActiveTimerEntry(Coordinator coordinator) {
		this.coordinator = coordinator;
	}

	public void run() {
		try {
			coordinator.activeTimeout();
		} catch (IllegalStateException e) {
			// the transaction has moved on past the point where a timeout applies
			if (logger.isLoggable(_3630_LEVEL))
				logger.logp(_3630_LEVEL, "ActiveTimerEntry", "run", _3630, new Object[] { coordinator, e.getMessage() });
		}
	}

	public void cancel() {
		ScheduledExecutor.getInstance().cancel(this);
	}
}
