/*
 * Gives the application its view of a transaction by delegating to a Coordinator. commit and
 * rollback drive the coordinator, and both always finish in end(), which destroys the coordinator
 * and unbinds the GTID from the calling thread if that thread holds it. Once either call returns
 * or throws, this object no longer has a live coordinator behind it. Enlisting wraps the
 * XAResource in a LocalResource with a new Xid, starts its branch and then registers it with the
 * coordinator.
 */
package jeus.transaction;

import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jeus.transaction.resources.LocalResource;

/**
 * The application's view of a transaction, run through its Coordinator.
 */
public class TransactionImpl implements Transaction {
	private final Coordinator coordinator;
	private final GTID gtid;

	public TransactionImpl(Coordinator coordinator, GTID gtid) {
		this.coordinator = coordinator;
		this.gtid = gtid;
	}

	public GTID getGTID() {
		return gtid;
	}

	/**
	 * Rollback-only rolls back; one resource commits in one phase; more go through prepare,
	 * where a rollback vote rolls back and a read-only answer ends the transaction.
	 */
	public void commit() throws RollbackException, HeuristicMixedException, SystemException {
		try {
			// This runs before the rollback-only check, so the check sees the state that
			// beforeCompletion leaves behind.
			coordinator.beforeCompletion();
			if (coordinator.isRollbackOnly()) {
				rollbackCoordinator();
				throw new RollbackException(gtid.toString());
			}
			// Exactly one local resource takes the one-phase path; zero resources fall through to
			// prepare.
			if (coordinator.localResources.size() == 1) {
				byte result = coordinator.onePhaseCommit();
				// Result 0 means committed, 1 means rolled back and raises RollbackException, and
				// any other value, for example 3, raises HeuristicMixedException.
				if (result == 1)
					throw new RollbackException(gtid.toString());
				else if (result != 0)
					throw new HeuristicMixedException(gtid.toString());
				// The finally block still runs, so end() destroys the coordinator on this path
				// too.
				return;
			}
			byte vote = coordinator.prepare();
			if (vote == 0) {
				try {
					// Here a failure in the commit phase reaches the caller as
					// HeuristicMixedException, with the TMException as its cause.
					coordinator.commit();
				} catch (TMException e) {
					throw (HeuristicMixedException) new HeuristicMixedException(gtid.toString()).initCause(e);
				}
			} else if (vote == 2) {
				// A read-only vote skips the commit phase; the synchronizations are still told
				// STATUS_COMMITTED.
				coordinator.afterCompletion(Status.STATUS_COMMITTED);
			} else {
				// Any vote other than 0 or 2, for example 1, rolls the branches back before
				// throwing.
				rollbackCoordinator();
				throw new RollbackException(gtid.toString());
			}
		} finally {
			// end() runs on every outcome, including exceptions thrown above, so the coordinator
			// never outlives this call.
			end();
		}
	}

	public void rollback() throws SystemException {
		try {
			rollbackCoordinator();
		} finally {
			end();
		}
	}

	private void rollbackCoordinator() throws SystemException {
		try {
			coordinator.rollback();
		} catch (TMException e) {
			// The GTID string becomes the message, and the TMException is kept as the cause.
			throw (SystemException) new SystemException(gtid.toString()).initCause(e);
		}
	}

	private void end() {
		coordinator.destroy();
		// The thread is unbound only when its GTID equals this transaction's, so completing from
		// another thread leaves that thread's own binding alone.
		if (gtid.equals(ThreadContexts.getAssociatedTransactionID()))
			ThreadContexts.dissociateTransactionID();
	}

	/**
	 * Starts a branch of the resource in this transaction; a resource already listed answers true.
	 */
	public boolean enlistResource(XAResource xaResource) throws SystemException {
		// Enlisting the same resource twice returns true without starting a second branch.
		if (coordinator.getLocalResource(xaResource) != null)
			return true;
		LocalResource rsc = new LocalResource(xaResource, coordinator.createXID(coordinator.getExternalXid()));
		try {
			// The branch is started before it is registered, so if start fails the resource is
			// never registered, and the XA error code is carried into the SystemException.
			rsc.start();
		} catch (XAException e) {
			throw (SystemException) new SystemException(e.errorCode).initCause(e);
		}
		coordinator.registerResource(rsc);
		return true;
	}

	/**
	 * Ends the resource's branch with the flag; TMFAIL also marks the transaction rollback-only.
	 */
	public boolean delistResource(XAResource xaResource, int flag) throws SystemException {
		LocalResource rsc = coordinator.getLocalResource(xaResource);
		// Delisting a resource that was never enlisted has no effect and returns false.
		if (rsc == null)
			return false;
		try {
			rsc.end(flag);
		} catch (XAException e) {
			throw (SystemException) new SystemException(e.errorCode).initCause(e);
		} finally {
			// Because this is in finally, TMFAIL marks the transaction rollback-only even when end
			// throws.
			if (flag == XAResource.TMFAIL)
				coordinator.setRollbackOnly();
		}
		return true;
	}

	public int getStatus() {
		return coordinator.getStatus();
	}

	public void registerSynchronization(Synchronization sync) {
		coordinator.registerSynchronization(sync);
	}

	public void setRollbackOnly() {
		coordinator.setRollbackOnly();
	}

	public byte[] getGlobalTransactionId() {
		return gtid.toBytes();
	}

	public boolean isTimedOut() {
		return gtid.isActiveTimedOut();
	}

	public long getElapseSinceBegin() {
		return coordinator.getElapseSinceBegin();
	}

	public long getTimeout() {
		return coordinator.getTimeout();
	}

	public long getRemainingTimeout() {
		return coordinator.getRemainingTimeout();
	}

	public void setTransactionTimeout(int seconds, boolean smallerOnly) {
		// Multiplying by 1000L does the arithmetic in long, so large values do not overflow:
		// 3,000,000 s becomes 3,000,000,000 ms, which is beyond int range.
		coordinator.setTransactionTimeout(seconds * 1000L, smallerOnly);
	}

	public String toString() {
		return gtid.toString();
	}
}
