/*
 * Checks that TMConfig.configure copies each timeout and the log directory from a descriptor into
 * TMConfig's static fields and also resets the TM's XA resource timeout, in seconds, while
 * configure(null) returns everything to the JeusTMProperties values.
 */
package jeus.transaction;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jeus.util.properties.JeusTMProperties;

public class TMConfigTest {
	@Test
	public void configureTakesADescriptorAndNullRestoresTheDefaults() {
		assertEquals(JeusTMProperties.activeTO, TMConfig.activeTO);
		// Set to 7 first so that the later 1 can only come from configure, which turns activeTO
		// 1000 ms into 1 second.
		TMXAResource.getTMXAResource().setTransactionTimeout(7);
		TMConfig.configure(new TransactionManagerDescriptor(1000, 2000, 3000, 4000, 5000, 6000, "logs"));
		try {
			assertEquals(1000, TMConfig.activeTO);
			assertEquals(2000, TMConfig.prepareTO);
			assertEquals(3000, TMConfig.preparedTO);
			assertEquals(4000, TMConfig.commitTO);
			assertEquals(5000, TMConfig.recoveryTO);
			assertEquals(6000, TMConfig.incompleteTO);
			assertEquals("logs", TMConfig.txLogDir);
			assertEquals(1, TMXAResource.getTMXAResource().getTransactionTimeout());
		} finally {
			// Runs in finally so other tests see the defaults even when an assertion here fails.
			TMConfig.configure(null);
		}
		assertEquals(JeusTMProperties.activeTO, TMConfig.activeTO);
		assertEquals(JeusTMProperties.incompleteTO, TMConfig.incompleteTO);
		assertEquals(JeusTMProperties.TX_LOG_DIR, TMConfig.txLogDir);
		assertEquals(JeusTMProperties.activeTO / 1000, TMXAResource.getTMXAResource().getTransactionTimeout());
	}
}
