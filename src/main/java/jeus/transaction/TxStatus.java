/*
 * Turns a javax.transaction.Status code into the name of its constant for log and console output.
 * Codes outside the known set come back as their decimal value, so 42 returns "42".
 */
package jeus.transaction;

import javax.transaction.Status;

public final class TxStatus {
	/**
	 * The name of a javax.transaction.Status code; other codes come back as numbers.
	 */
	public static String getState(int status) {
		switch (status) {
		case Status.STATUS_ACTIVE: return "STATUS_ACTIVE";
		case Status.STATUS_MARKED_ROLLBACK: return "STATUS_MARKED_ROLLBACK";
		case Status.STATUS_PREPARED: return "STATUS_PREPARED";
		case Status.STATUS_COMMITTED: return "STATUS_COMMITTED";
		case Status.STATUS_ROLLEDBACK: return "STATUS_ROLLEDBACK";
		case Status.STATUS_UNKNOWN: return "STATUS_UNKNOWN";
		case Status.STATUS_NO_TRANSACTION: return "STATUS_NO_TRANSACTION";
		case Status.STATUS_PREPARING: return "STATUS_PREPARING";
		case Status.STATUS_COMMITTING: return "STATUS_COMMITTING";
		case Status.STATUS_ROLLING_BACK: return "STATUS_ROLLING_BACK";
		default: return String.valueOf(status);
		}
	}
}
