/*
 * Presents a TM coordinator as a local OTS Coordinator, a LocalObject that is used in-process
 * rather than remotely. Status queries pass the coordinator's status through, and every relation
 * test comes down to comparing transaction names built from the GTID. Synchronizations are wrapped
 * as JTA ones, and state errors from the coordinator are reported as Inactive. The transaction is
 * flat, so requests for subtransactions, OTS resources or a propagation context throw.
 */
package jeus.transaction.ots.impl;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.Unavailable;

import jeus.transaction.Coordinator;
import jeus.transaction.GTID;

/**
 * A coordinator seen as a local OTS Coordinator. The transaction is flat and holds XA branches,
 * so it has no subtransactions and takes no OTS resources.
 */
public class CoordinatorImpl extends LocalObject implements org.omg.CosTransactions.Coordinator {
	private final GTID gtid;
	private final Coordinator coordinator;

	public CoordinatorImpl(GTID gtid, Coordinator coordinator) {
		this.gtid = gtid;
		this.coordinator = coordinator;
	}

	public org.omg.CosTransactions.Coordinator object() {
		return this;
	}

	/**
	 * The javax.transaction.Status codes and the OTS ones share their values.
	 */
	public Status get_status() {
		// The OTS from_int throws BAD_PARAM for a value outside its enumeration's range.
		return Status.from_int(coordinator.getStatus());
	}

	public Status get_parent_status() {
		// A flat transaction has no parent, so the parent status and the top-level status are both
		// its own.
		return get_status();
	}

	public Status get_top_level_status() {
		return get_status();
	}

	public boolean is_same_transaction(org.omg.CosTransactions.Coordinator tc) {
		// Two coordinators are the same transaction when their names, that is their GTID strings,
		// are equal.
		return get_transaction_name().equals(tc.get_transaction_name());
	}

	public boolean is_related_transaction(org.omg.CosTransactions.Coordinator tc) {
		// Being flat, a transaction is related to, an ancestor of or a descendant of another only
		// when it is that same transaction.
		return is_same_transaction(tc);
	}

	public boolean is_ancestor_transaction(org.omg.CosTransactions.Coordinator tc) {
		return is_same_transaction(tc);
	}

	public boolean is_descendant_transaction(org.omg.CosTransactions.Coordinator tc) {
		return is_same_transaction(tc);
	}

	public boolean is_top_level_transaction() {
		return true;
	}

	public int hash_transaction() {
		// The hash comes from the GTID, so two adapters over equal GTIDs give the same hash.
		return gtid.hashCode();
	}

	public int hash_top_level_tran() {
		return hash_transaction();
	}

	public RecoveryCoordinator register_resource(Resource r) {
		throw new NO_IMPLEMENT();
	}

	public void register_synchronization(final Synchronization sync) throws Inactive {
		try {
			coordinator.registerSynchronization(new javax.transaction.Synchronization() {
				public void beforeCompletion() {
					sync.before_completion();
				}

				public void afterCompletion(int status) {
					// The JTA status int is mapped back to the OTS enum, which relies on the two
					// sets of codes sharing their values.
					sync.after_completion(Status.from_int(status));
				}
			});
		} catch (RuntimeException e) {
			// Any runtime failure while registering, for example on a transaction that has already
			// completed, is reported as Inactive.
			throw new Inactive(e.getMessage());
		}
	}

	public void register_subtran_aware(SubtransactionAwareResource r) {
		throw new NO_IMPLEMENT();
	}

	public void rollback_only() throws Inactive {
		try {
			coordinator.setRollbackOnly();
		} catch (IllegalStateException e) {
			// Only IllegalStateException is mapped to Inactive; other runtime exceptions propagate
			// unchanged.
			throw new Inactive(e.getMessage());
		}
	}

	public String get_transaction_name() {
		return gtid.toString();
	}

	public Control create_subtransaction() throws SubtransactionsUnavailable {
		throw new SubtransactionsUnavailable();
	}

	public PropagationContext get_txcontext() throws Unavailable {
		// No OTS propagation context is built here, so callers always get Unavailable.
		throw new Unavailable();
	}
}
