package jeus.transaction;

import javax.transaction.Synchronization;

/**
 * A container's synchronization, also told of the transaction's timeout and asked to flush.
 */
public interface JeusSynchronization extends Synchronization {
	void resetTransaction();

	void timeOut(int status);

	void flush() throws Exception;
}
