package jeus.transaction.profile;

/**
 * The points of a coordinator's life at which profile listeners are called.
 */
public enum CoordinatorProfileStages {
	BEFORE_ACTIVETIMEOUT, AFTER_ACTIVETIMEOUT, BEFORE_PREPARE, AFTER_PREPARE, BEFORE_COMMIT, AFTER_COMMIT,
	BEFORE_ROLLBACK, AFTER_ROLLBACK, BEFORE_ONEPHASECOMMIT, AFTER_ONEPHASECOMMIT, BEFORE_DESTROY, AFTER_DESTROY
}
