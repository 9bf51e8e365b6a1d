/*
 * Binds at most one GTID to each thread through a ThreadLocal. begin sets it, and
 * TransactionImpl's end clears it, and no thread sees another thread's binding.
 */
package jeus.transaction;

/**
 * The GTID bound to the current thread.
 */
public final class ThreadContexts {
	private static final ThreadLocal<GTID> current = new ThreadLocal<GTID>();

	public static GTID getAssociatedTransactionID() {
		return current.get();
	}

	public static void associateTransactionID(GTID gtid) {
		current.set(gtid);
	}

	public static void dissociateTransactionID() {
		// remove drops the thread's entry, and a later get returns null.
		current.remove();
	}
}
