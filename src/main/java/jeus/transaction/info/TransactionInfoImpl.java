/*
 * Describes one transaction for a monitor as a mutable holder. Only the Xid is fixed at
 * construction; every other field starts as null or 0 until its setter is called.
 */
package jeus.transaction.info;

import javax.transaction.xa.Xid;

import jeus.transaction.XidImpl;

public class TransactionInfoImpl implements TransactionInfo {
	private final XidImpl xid;
	/**
	 * The coordinator is held as a string, not as a live Coordinator object.
	 */
	private String coordinator;
	private Xid externalXid;
	private long timeout;
	private long elapseSinceBegin;
	private String status;
	private Thread beginThread;
	private String[] xaResources;

	public TransactionInfoImpl(XidImpl xid) {
		this.xid = xid;
	}

	public Xid getXid() {
		return xid;
	}

	public String getCoordinator() {
		return coordinator;
	}

	public void setCoordinator(String coordinator) {
		this.coordinator = coordinator;
	}

	public Xid getExternalXid() {
		return externalXid;
	}

	public void setExternalXid(Xid externalXid) {
		this.externalXid = externalXid;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getElapseSinceBegin() {
		return elapseSinceBegin;
	}

	public void setElapseSinceBegin(long elapseSinceBegin) {
		this.elapseSinceBegin = elapseSinceBegin;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Thread getBeginThread() {
		return beginThread;
	}

	public void setBeginThread(Thread beginThread) {
		this.beginThread = beginThread;
	}

	public String[] getXaResources() {
		return xaResources;
	}

	public void setXaResources(String[] xaResources) {
		// The array reference is stored as given, so later changes to the caller's array show
		// through getXaResources.
		this.xaResources = xaResources;
	}
}
