package jeus.transaction;

/**
 * A transaction of this TM, with its id and timeouts.
 */
public interface Transaction extends javax.transaction.Transaction {
	byte[] getGlobalTransactionId();

	boolean isTimedOut();

	long getElapseSinceBegin();

	long getTimeout();

	long getRemainingTimeout();

	void setTransactionTimeout(int seconds, boolean smallerOnly);
}
