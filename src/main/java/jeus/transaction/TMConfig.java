/*
 * Holds the transaction manager's timeout values and transaction log directory as shared public
 * static state. A static initializer loads them from JeusTMProperties when the class is first
 * loaded. configure then overwrites them from a descriptor, or reloads the same property defaults
 * when the descriptor is null. It also sets the TMXAResource timeout to zero and logs each value.
 * Callers see whichever assignment ran last, since the fields are plain statics with no
 * synchronization.
 */
package jeus.transaction;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_TM3;
import jeus.util.properties.JeusTMProperties;

/**
 * <code>TMConfig</code>는 TM이 구동될 때 Configruation 정보에 관련한 필드를 가지고 있으며 각 필드의 기본값을 설정해 놓는 역할을 한다.
 * <code>TMConfig</code> 클래스의 메소드를 사용하여 TM 구동시 Configuration 정보를 설정한다.
 *
 */
public final class TMConfig {
	public static long activeTO;
	public static long prepareTO;
	public static long preparedTO;
	public static long commitTO;
	public static long recoveryTO;
	public static long incompleteTO;
	/**
	 * Fixed at 120000 and left untouched by initialize and configure, unlike the other timeouts.
	 */
	public static final long regTO = 120000L;
	/**
	 * Starts false and nothing in this class changes it.
	 */
	public static boolean isClientTM = false;
	public static String txLogDir;

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transaction");

	public static void initialize() {
		activeTO = JeusTMProperties.activeTO ;
		prepareTO = JeusTMProperties.prepareTO ;
		preparedTO = JeusTMProperties.preparedTO ;
		commitTO = JeusTMProperties.commitTO ;
		recoveryTO = JeusTMProperties.recoveryTO ;
		incompleteTO = JeusTMProperties.incompleteTO ;
		txLogDir = JeusTMProperties.TX_LOG_DIR;
	}

	/**
	 * A null descriptor yields exactly the values initialize sets, so configure(null) discards any
	 * settings applied by an earlier descriptor.
	 */
	public static void configure(TransactionManagerDescriptor desc) {
		if (desc != null) {
			activeTO = desc.getTMActiveTO();
			prepareTO = desc.getTMPrepareTO();
			preparedTO = desc.getTMPreparedTO();
			commitTO = desc.getTMCommitTO();
			recoveryTO = desc.getTMRecoveryTO();
			incompleteTO = desc.getTMIncompleteTO();
			txLogDir = desc.getTxLogDir();
		} else {
			activeTO = JeusTMProperties.activeTO ;
			prepareTO = JeusTMProperties.prepareTO ;
			preparedTO = JeusTMProperties.preparedTO ;
			commitTO = JeusTMProperties.commitTO ;
			recoveryTO = JeusTMProperties.recoveryTO ;
			incompleteTO = JeusTMProperties.incompleteTO ;
			txLogDir = JeusTMProperties.TX_LOG_DIR;
		}

		// Runs on both branches, after every field has been assigned.
		TMXAResource.getTMXAResource().setTransactionTimeout(0);

		// These log records name TMServer and getEnvironments as their source, not this class, so
		// search logs under those names.
		if (logger.isLoggable(JeusMessage_TM3._5432_LEVEL))
			logger.logp(JeusMessage_TM3._5432_LEVEL, "TMServer", "getEnvironments", JeusMessage_TM3._5432,
			    String.valueOf(activeTO));

		if (logger.isLoggable(JeusMessage_TM3._5433_LEVEL))
		    logger.logp(JeusMessage_TM3._5433_LEVEL, "TMServer", "getEnvironments", JeusMessage_TM3._5433,
				String.valueOf(prepareTO));

		if (logger.isLoggable(JeusMessage_TM3._5434_LEVEL))
			logger.logp(JeusMessage_TM3._5434_LEVEL, "TMServer", "getEnvironments", JeusMessage_TM3._5434,
			    String.valueOf(preparedTO));

		if (logger.isLoggable(JeusMessage_TM3._5435_LEVEL))
		    logger.logp(JeusMessage_TM3._5435_LEVEL, "TMServer", "getEnvironments", JeusMessage_TM3._5435,
				String.valueOf(commitTO));

		if (logger.isLoggable(JeusMessage_TM3._5436_LEVEL))
		    logger.logp(JeusMessage_TM3._5436_LEVEL, "TMServer", "getEnvironments", JeusMessage_TM3._5436,
				String.valueOf(recoveryTO));

		if (logger.isLoggable(JeusMessage_TM3._5437_LEVEL))
		    logger.logp(JeusMessage_TM3._5437_LEVEL, "TMServer", "getEnvironments", JeusMessage_TM3._5437,
				String.valueOf(incompleteTO));

		if (logger.isLoggable(JeusMessage_TM3._5439_LEVEL))
			logger.logp(JeusMessage_TM3._5439_LEVEL, "TMServer", "getEnvironments", JeusMessage_TM3._5439, txLogDir);
	}

    static {
        // Runs once when the class loads, so the fields hold property defaults even if configure
        // is never called.
        initialize();
    }
}
