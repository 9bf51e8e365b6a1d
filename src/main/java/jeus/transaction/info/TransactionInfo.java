package jeus.transaction.info;

import javax.transaction.xa.Xid;

/**
 * What a transaction looks like to a monitor.
 */
public interface TransactionInfo {
	Xid getXid();

	String getCoordinator();

	Xid getExternalXid();

	long getTimeout();

	long getElapseSinceBegin();

	String getStatus();

	Thread getBeginThread();

	String[] getXaResources();
}
