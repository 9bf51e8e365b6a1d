package jeus.transaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * What the tests of a started TM share: this TM started once as an application server would, a
 * thread left unbound after each test, and H2 databases reached through XA.
 */
abstract class TMTestSupport {
	static final TMInfo SELF = new TMInfo(new byte[] { 127, 0, 0, 1 }, 9736, 1000, 1);

	@BeforeClass
	public static synchronized void start() {
		if (TMServer.getTMInfo() == null)
			TMServer.start(SELF);
		TMCommonService.waitForRecovery();
	}

	@After
	public void unbind() {
		ThreadContexts.dissociateTransactionID();
	}

	static Transaction begin(XAResource... resources) throws Exception {
		TransactionManagerImpl.getTransactionManager().begin();
		Transaction tx = TransactionManagerImpl.getTransactionManager().getTransaction();
		for (XAResource r : resources)
			tx.enlistResource(r);
		return tx;
	}

	static Coordinator coordinator(Transaction tx) {
		return TMServer.getCoordinator(((TransactionImpl) tx).getGTID());
	}

	/**
	 * An H2 in-memory database: its data source, one XA connection and that connection's one
	 * SQL handle (H2 rolls back at each getConnection).
	 */
	static final class Db {
		final JdbcDataSource ds = new JdbcDataSource();
		final XAConnection xa;
		final Connection sql;

		Db(String name) throws SQLException {
			ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
			xa = ds.getXAConnection();
			sql = xa.getConnection();
			update("CREATE TABLE IF NOT EXISTS T(ID INT)");
		}

		XAResource res() throws SQLException {
			return xa.getXAResource();
		}

		void update(String s) throws SQLException {
			try (Statement st = sql.createStatement()) {
				st.executeUpdate(s);
			}
		}

		int count() throws SQLException {
			try (Statement st = sql.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM T")) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/**
	 * The resource, recording each XA call as "name lastArgument" and failing those named in
	 * failures with the code given, or with an unchecked exception for code 0. A rollback vote
	 * rolls the real branch back first, as a resource manager does.
	 */
	static XAResource recording(XAResource real, List<String> calls, Map<String, Integer> failures) {
		return (XAResource) Proxy.newProxyInstance(XAResource.class.getClassLoader(), new Class<?>[] { XAResource.class },
				(proxy, m, args) -> {
					String name = m.getName();
					if (name.matches("start|end|prepare|commit|rollback")) {
						calls.add(name + (args.length > 1 ? " " + args[1] : ""));
						Integer code = failures.get(name);
						if (code != null) {
							if (code == 0)
								throw new IllegalStateException(name);
							if (code >= XAException.XA_RBBASE)
								real.rollback((Xid) args[0]);
							throw new XAException(code);
						}
					}
					try {
						return m.invoke(real, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
