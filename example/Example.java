/*
 * Runs a demonstration of the transaction manager end to end. It configures the manager's timeouts
 * and opens two in-memory H2 databases through XA connections, each with a one-column table. It
 * registers both XA resources for recovery, starts the manager on the loopback address and waits
 * for the recovery pass. It then runs two transactions that each enlist both resources and insert
 * one item into each table: "book" commits and "lamp" rolls back. After each transaction it prints
 * the status and the table contents, and at the end it prints the statistics counters.
 */
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.XAConnection;

import org.h2.jdbcx.JdbcDataSource;

import jeus.transaction.JTAStatisticsProvider;
import jeus.transaction.TMCommonService;
import jeus.transaction.TMConfig;
import jeus.transaction.TMInfo;
import jeus.transaction.TMServer;
import jeus.transaction.Transaction;
import jeus.transaction.TransactionManagerDescriptor;
import jeus.transaction.TransactionManagerImpl;
import jeus.transaction.TxStatus;

/**
 * Plays the application server's part: configures the TM, registers the data sources for
 * recovery, starts the TM, then runs one transaction over two H2 databases that commits and one
 * that rolls back.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// By the descriptor's argument order this is an active timeout of 30000 ms (30 s), prepare
		// 120000, prepared 60000, commit 240000, recovery 120000, incomplete 60000, and the log
		// directory "txlog".
		TMConfig.configure(new TransactionManagerDescriptor(30000, 120000, 60000, 240000, 120000, 60000, "txlog"));

		// H2 rolls back its connection at each getConnection, so each handle is taken once
		XAConnection orders = open("orders");
		XAConnection stock = open("stock");
		// Both SQL handles stay open for the whole run, and every statement below goes through
		// them, including those made after enlisting in each transaction.
		Connection ordersSql = orders.getConnection();
		Connection stockSql = stock.getConnection();
		// The tables are created before any transaction begins, so the DDL is not part of a global
		// transaction.
		update(ordersSql, "CREATE TABLE T(ITEM VARCHAR(20))");
		update(stockSql, "CREATE TABLE T(ITEM VARCHAR(20))");
		// The method reference is the factory, so each recovery call to getXAResource asks this XA
		// connection again.
		TMCommonService.registerDataSource(orders::getXAResource, "orders");
		TMCommonService.registerDataSource(stock::getXAResource, "stock");

		// The port comes from the system property example.port and is 9736 when that property is
		// unset.
		int port = Integer.getInteger("example.port", 9736);
		// The identity is built from the loopback IP bytes, the port, the current time in whole
		// seconds cast to int, and 0.
		TMServer.start(new TMInfo(InetAddress.getLoopbackAddress().getAddress(), port,
				(int) (System.currentTimeMillis() / 1000), 0));
		// This returns only after the recovery pass, so no transaction begins while recovery is
		// still rolling back leftover branches.
		TMCommonService.waitForRecovery();
		System.out.println("TM started as " + TMServer.getTMInfo());

		TransactionManagerImpl tm = TransactionManagerImpl.getTransactionManager();
		for (String item : new String[] { "book", "lamp" }) {
			// begin throws NotSupportedException if the thread still holds a transaction, so each
			// pass relies on commit or rollback unbinding the previous one.
			tm.begin();
			Transaction tx = tm.getTransaction();
			// Two enlisted resources mean commit has more than one local resource, so it goes
			// through prepare instead of a one-phase commit.
			tx.enlistResource(orders.getXAResource());
			tx.enlistResource(stock.getXAResource());
			insert(ordersSql, item);
			insert(stockSql, item);
			// After both passes, each table should hold only [book], because the "lamp" inserts
			// are rolled back.
			if (item.equals("book"))
				tx.commit();
			else
				tx.rollback();
			System.out.println("transaction " + tx + ": " + TxStatus.getState(tx.getStatus()));
			System.out.println("  orders holds " + rows(ordersSql) + ", stock holds " + rows(stockSql));
		}
		System.out.println("committed " + JTAStatisticsProvider.getCommittedCount() + ", rolled back "
				+ JTAStatisticsProvider.getRolledbackCount() + ", active " + JTAStatisticsProvider.getActiveCount());
	}

	private static XAConnection open(String name) throws SQLException {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps a named in-memory H2 database alive for the life of the JVM,
		// even while no connection is open.
		ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		return ds.getXAConnection();
	}

	private static void update(Connection con, String sql) throws SQLException {
		try (Statement st = con.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	private static void insert(Connection con, String item) throws SQLException {
		try (PreparedStatement st = con.prepareStatement("INSERT INTO T VALUES (?)")) {
			st.setString(1, item);
			st.executeUpdate();
		}
	}

	private static String rows(Connection con) throws SQLException {
		StringBuilder sb = new StringBuilder("[");
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT ITEM FROM T")) {
			// A separator is added only once the builder holds more than the opening "[", so rows
			// book and lamp print as "[book, lamp]" and an empty table prints as "[]".
			while (rs.next())
				sb.append(sb.length() > 1 ? ", " : "").append(rs.getString(1));
		}
		return sb.append("]").toString();
	}
}
