package jeus.transaction;

import javax.transaction.xa.Xid;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_TM3;

/**
 * TM의 서비스를 user level에서 제공해 주기 위해서 제공된 class
 */
public class TMCommonService {
	/**
	 * Static helpers that run TM operations for the current thread. Thread binding is always keyed
	 * by GTID, never by the transaction object.
	 */
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transaction");

	/**
	 *   외부에서 만든 XAResource를 Recovery시에 고려해주려고 등록하는 값이다.
	 *   XAResource를 비정상 종료시에 적동복구가 가능하도록...
	 */
	public static void registerDataSource(XAResourceFactory factory, String dsName) throws TMException {
		// A null factory is ignored without logging or error, so nothing is registered for
		// recovery.
		if (factory == null)
			return;
		if (logger.isLoggable(JeusMessage_TM3._5705_LEVEL)) {
			logger.logp(JeusMessage_TM3._5705_LEVEL, "TMCommonService", "registerDataSource",
			    JeusMessage_TM3._5705, new String[] { dsName, factory.toString() });
		}
		TMServer.registerXAResourceReference(factory, dsName);		// 닉네임/XARF Map에 Reference 값을 세팅한다.

		if (logger.isLoggable(JeusMessage_TM3._5706_LEVEL))
			logger.logp(JeusMessage_TM3._5706_LEVEL, "TMCommonService", "registerDataSource",
			    JeusMessage_TM3._5706);
	}

	/**
	 * ThreadContext에 설정된 트랜잭션 아이디를 dissociate한다.
	 */
	public static void associateNullTransaction() {
		if (logger.isLoggable(JeusMessage_TM3._5707_LEVEL))
			logger.logp(JeusMessage_TM3._5707_LEVEL, "TMCommonService", "associateNullTransaction",
			    JeusMessage_TM3._5707);
		ThreadContexts.dissociateTransactionID();
	}

	/**
	*  입력된 트랜잭션 객체를 스레드와 연결시킨다.
	*   @param tx Transaction Object
	*/
	public static void associateTransactionContext(javax.transaction.Transaction tx) {
		if (logger.isLoggable(JeusMessage_TM3._5708_LEVEL))
			logger.logp(JeusMessage_TM3._5708_LEVEL, "TMCommonService", "associateTransactionContext",
			    JeusMessage_TM3._5708, tx);
		// tx must be a TransactionImpl. Any other implementation fails the cast with
		// ClassCastException, and null throws NullPointerException.
		TMServer.associateThread(((TransactionImpl) tx).getGTID());
	}

	/**
	* 현재 스레드에서 연결되어 작업을 수행하고 있는 트랜잭션을 스레드에서 분리한 뒤
	* 분리된 트랜잭션의 GTID를 넘겨준다.
	*/
	public static GTID suspendCurrentTransaction() {
		if (logger.isLoggable(JeusMessage_TM3._5709_LEVEL))
			logger.logp(JeusMessage_TM3._5709_LEVEL, "TMCommonService", "suspendCurrentTransaction",
			    JeusMessage_TM3._5709);
		// Read before dissociating so the caller gets back the GTID that was bound. It is null
		// when the thread had none, and passing it to resumeCurrentTransaction rebinds it.
		GTID gtid = ThreadContexts.getAssociatedTransactionID();
		ThreadContexts.dissociateTransactionID();
		return gtid;
	}

	/**
	* 입력된 GTID로 트랜잭션을 Resume
	*/
	public static void resumeCurrentTransaction(GTID gtid) {
		if (logger.isLoggable(JeusMessage_TM3._5710_LEVEL))
			logger.logp(JeusMessage_TM3._5710_LEVEL, "TMCommonService", "resumeCurrentTransaction",
			    JeusMessage_TM3._5710, gtid);
		// Binds the given GTID as-is, with no check that it is valid.
		ThreadContexts.associateTransactionID(gtid);
	}

	/**
	* Thread이 NullTransaction과 연결되어 있으면 true, 아니면 false
	*/
	public static boolean isAssociatedWithNullTransaction() {
		GTID gtid = ThreadContexts.getAssociatedTransactionID();
		// An invalid GTID counts the same as no GTID.
		boolean isNullTx = (gtid == null || gtid.isInvalid());
		if (logger.isLoggable(JeusMessage_TM3._5711_LEVEL))
			logger.logp(JeusMessage_TM3._5711_LEVEL, "TMCommonService", "isAssociatedWithNullTransaction",
			    JeusMessage_TM3._5711, Boolean.valueOf(isNullTx));
		return isNullTx;
	}

	/**
	* Thread이 Transaction과 연결되어 있으면 true, 아니면 false
	* @return boolean
	*/
	public static boolean isAssociatedWithTransaction() {
		GTID gtid = ThreadContexts.getAssociatedTransactionID();
		// Always the negation of isAssociatedWithNullTransaction for the same thread state.
		return ((gtid == null || gtid.isInvalid()) ? false : true);
	}

	/**
	* javax.transaction.Transaction과 Thread이 연결되어 있으면 true, 아니면 false
	* @param jtx javax.transaction.Transaction
	* @return 연결되어 있으면 true, 아니면 false
	*/
	public static boolean isAssociatedWithTransaction(javax.transaction.Transaction jtx) {
		GTID currGTID = ThreadContexts.getAssociatedTransactionID();
		// Without a valid GTID on the thread nothing matches, whatever jtx is.
		if (currGTID == null || currGTID.isInvalid())
			return false;
		else if (jtx instanceof TransactionImpl)
			return currGTID.equals(((TransactionImpl) jtx).getGTID());
		else if (jtx instanceof jeus.transaction.Transaction) {
			// Other implementations are matched by building a GTID from their raw global id bytes,
			// and a null id never matches. Any other type, including null, returns false.
			byte [] gtid = ((jeus.transaction.Transaction) jtx).getGlobalTransactionId();
			return (gtid != null && currGTID.equals(new GTID(gtid)));
		}
		return false;
	}

	/**
	*  Transaction Manager의 Recovery 작업이 끝날때까지 Thread를 Wait시킨다.   
	*/
	public static void waitForRecovery() {
		TMServer.waitForRecovery();
	}

	/**
	* 현재 수행되는 트랜잭션이 TimeOut되었는지 결과를 넘겨준다.
	* TimeOut되었으면 true, 아니면 false이다.
	*/
	public static boolean isTxTimeout() {
		GTID gtid = ThreadContexts.getAssociatedTransactionID();
		// Unlike the alive checks, a non-null but invalid GTID is still asked for its timeout
		// state.
		return (gtid == null) ? false : gtid.isActiveTimedOut();
	}

	/**
	* javax.transaction.Transaction에 대해 Timeout되었는지 여부를 넘겨준다.
	* TimeOut되었으면 true, 아니면 false이다.
	*/
	public static boolean isTxTimeout(javax.transaction.Transaction tx) {
		// Null and implementations other than jeus.transaction.Transaction always report false.
		return (tx instanceof jeus.transaction.Transaction) ? ((jeus.transaction.Transaction) tx).isTimedOut() : false;
	}

	/**
	* GTID에 대해 Timeout되었는지 여부를 넘겨준다.
	* TimeOut되었으면 true, 아니면 false이다.
	*/
	public static boolean isTxTimeout(GTID gtid) {
		return (gtid == null) ? false : gtid.isActiveTimedOut();
	}

	/**
	* javax.transaction.Transaction에 대해 Timeout된 이후 시점을 msec
	* Timeout되지 않았으면 -1L 넘겨준다
	* Timeout되었는지 여부를 확인하려면  isTxTimeout메소드를 사용한다.
	*/
	public static long getAfterTxTimeout(javax.transaction.Transaction tx) {
		if (tx instanceof jeus.transaction.Transaction) {
			jeus.transaction.Transaction myTx = (jeus.transaction.Transaction) tx;
			// Example: elapsed 35000 and timeout 30000 give 5000. Exactly at the timeout the
			// result is 0, so only -1 means not yet timed out.
			long passedTime = myTx.getElapseSinceBegin() - myTx.getTimeout();
			return (passedTime >= 0L) ? passedTime : -1L;
		}
		return -1L;
	}

	/**
	 * 현재 유저 트랜잭션의 begin 시점부터 경과한 시간을 반환한다.
	 * 유저 트랜잭션이 없는 경우 <code>IllegalStateException</code>을 던진다.
	 * 
	 * @return 트랜잭션의 elapse time.
	 */
	public static long getElapseSinceBegin() {
		// With no current transaction this logs message 5828 and throws IllegalStateException
		// rather than returning a sentinel; the two getters below do the same.
		jeus.transaction.Transaction tx = TransactionManagerImpl.getTransactionManager().getTransaction();
		if (tx != null) {
			return tx.getElapseSinceBegin();
		} else {
			if (logger.isLoggable(JeusMessage_TM3._5828_LEVEL)) {
	            logger.logp(JeusMessage_TM3._5828_LEVEL, "TMCommonService", "getElapseSinceBegin",
	            		JeusMessage_TM3._5828);
			}
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_TM3._5828));
		}
	}

	
	/**
	 * 현재 유저 트랜잭션이 남은 timeout 값을 반환한다.
	 * 유저 트랜잭션이 없는 경우 <code>IllegalStateException</code>을 던진다.
	 * 
	 * @return 트랜잭션의 남은 timeout 값.
	 */
	public static long getRemainingTimeout() {
		jeus.transaction.Transaction tx = TransactionManagerImpl.getTransactionManager().getTransaction();
		if (tx != null) {
			return tx.getRemainingTimeout();
		} else {
			if (logger.isLoggable(JeusMessage_TM3._5828_LEVEL)) {
	            logger.logp(JeusMessage_TM3._5828_LEVEL, "TMCommonService", "getRemainingTimeout",
	            		JeusMessage_TM3._5828);
			}
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_TM3._5828));
		}
	}
	
	/**
	 * 현재 유저 트랜잭션의 timeout 값을 획득한다.
	 * 유저 트랜잭션이 없는 경우 <code>IllegalStateException</code>을 던진다.
	 * 
	 * @return 트랜잭션의 timeout 값.
	 */
	public static long getTimeout() {
		jeus.transaction.Transaction tx = TransactionManagerImpl.getTransactionManager().getTransaction();
		if (tx != null) {
			return tx.getTimeout();
		} else {
			if (logger.isLoggable(JeusMessage_TM3._5828_LEVEL)) {
	            logger.logp(JeusMessage_TM3._5828_LEVEL, "TMCommonService", "getTimeout",
	            		JeusMessage_TM3._5828);
			}
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_TM3._5828));
		}
	}
	
	/**
	 * 현재 유저 트랜잭션의 timeout 값을 설정한다. 유저 트랜잭션이 없는 경우 설정하지 않는다.
	 * 
	 * @param timeout_sec timeout 설정 값. 단위는 초이다.
	 */
	public static void setTransactionTimeout(int timeout_sec) {
		// Passing false means the timeout is overwritten even by a larger value.
		setTransactionTimeout(timeout_sec, false);
	}

	/**
	 * 현재 유저 트랜잭션의 timeout 값을 설정한다. 
	 * 유저 트랜잭션이 없는 경우 설정하지 않는다.
	 * 
	 * @param timeout_sec timeout 설정 값. 단위는 초이다.
	 * @param smallerTimeoutOnly 보다 작은 값인경우에만 설정할지 여부.
	 */
	public static void setTransactionTimeout(int timeout_sec, boolean smallerTimeoutOnly) {
		jeus.transaction.Transaction tx = TransactionManagerImpl.getTransactionManager().getTransaction();
		setTransactionTimeout(tx, timeout_sec, smallerTimeoutOnly);
	}
	
	/**
	 * javax.transaction.Transaction의 timeout 값을 설정한다. 
	 * javax.transaction.Transaction 객체가 null이면 설정하지 않는다.
	 * @param tx timeout을 설정할 javax.transaction.Transaction 객체.
	 * @param timeout_sec timeout 설정 값. 단위는 초이다.
	 * @param smallerTimeoutOnly 보다 작은 값인경우에만 설정할지 여부.
	 */
	public static void setTransactionTimeout(javax.transaction.Transaction tx, int timeout_sec, boolean smallerTimeoutOnly) {
		// A missing transaction is not an error; it is logged and skipped.
		if (tx == null) {
			if (logger.isLoggable(JeusMessage_TM3._5829_LEVEL)) {
	            logger.logp(JeusMessage_TM3._5829_LEVEL, "TMCommonService", "setTransactionTimeout",
	            		JeusMessage_TM3._5829);
			}
            return;
		}
		if (logger.isLoggable(JeusMessage_TM3._5830_LEVEL)) {
            logger.logp(JeusMessage_TM3._5830_LEVEL, "TMCommonService", "setTransactionTimeout",
            		JeusMessage_TM3._5830, Integer.valueOf(timeout_sec));
		}
		// Only jeus.transaction.Transaction takes the timeout. Other implementations are left
		// unchanged after the log line.
		if (tx instanceof jeus.transaction.Transaction) {
			jeus.transaction.Transaction jtx = (jeus.transaction.Transaction) tx;
			jtx.setTransactionTimeout(timeout_sec, smallerTimeoutOnly);
		}
	}

	/**
	* GTID에 대해서 Tx가 계속 진행중인지 여부를 넘겨준다.
	* 진행중이면 true, 아니면 false이다.
	* 
	* @param gtid Transaction의 GTID
	*/
	public static boolean isTxAlive(GTID gtid) {
		// Alive means only a non-null, valid GTID; no transaction lookup is made.
		return (gtid == null || gtid.isInvalid()) ? false : true;
	}

	/**
	* 입력된 Xid가 자신의 TM에서 생긴 Xid인지 여부를 넘겨준다.
	*
	*/
	public static boolean isGeneratedAtThisTM(Xid xid) {
		if (xid == null)
			return false;
		else {
			byte [] gtid = xid.getGlobalTransactionId();

			if (gtid == null)
				return false;
			else {
				// Each null along the way (xid, global id, TMInfo) gives false. Matching ignores
				// start time, so an id whose address, port and virtual port match this TM counts
				// as local whatever its start time.
				TMInfo tmInfo = TMServer.getTMInfo();

				if (tmInfo == null)
					return false;
				else
					return tmInfo.isGeneratedAtThisTM(new GTID(gtid));
			}
		}
	}
}
