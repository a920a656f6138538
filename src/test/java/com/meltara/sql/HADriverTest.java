package com.meltara.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.common.utilities.DBHelper;
import com.meltara.common.utilities.EncryptionUtilsRSA;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class HADriverTest {

	/**
	 * Host, port and database shared by every URL below. The user and password are both meltara.
	 */
	static final String PG = "//127.0.0.1:5432/meltara";

	@Test
	void test1RunsItsCallableStatementThroughHADriverOnPostgres() throws Exception {
		// As the README runs it: the hadriver bundle ahead of the classes on the classpath.
		Process lProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				"target/classes/hadriver" + File.pathSeparator + System.getProperty("java.class.path"), Test1.class.getName())
				.redirectErrorStream(true).start();
		// The output is read to the end before waitFor so the child cannot stall on a full pipe.
		// It is also the message of each assertion, so a failure shows what Test1 printed.
		String lOut = new String(lProcess.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, lProcess.waitFor(), lOut);
		// Keeps the lines shaped like "41:1" and takes the number before the colon. Exactly two
		// are expected, and they must be consecutive, e.g. 41 then 42.
		String[] lIds = lOut.lines().filter(l -> l.matches("\\d+:1")).map(l -> l.split(":")[0]).toArray(String[]::new);
		assertEquals(2, lIds.length, lOut);
		assertEquals(Long.parseLong(lIds[0]) + 1, Long.parseLong(lIds[1]), lOut);
	}

	@Test
	void credentialsComeFromTheUrlAndAnRsaPasswordIsDecryptedWithY() throws Exception {
		Class.forName(HADriver.class.getName());
		KeyPairGenerator lGenerator = KeyPairGenerator.getInstance("RSA");
		lGenerator.initialize(1024);
		KeyPair lKeys = lGenerator.generateKeyPair();
		// Switches EncryptionUtilsRSA to a freshly generated pair so the password can be encrypted
		// here. The finally block switches back to DBHelper's pair.
		EncryptionUtilsRSA lRsa = EncryptionUtilsRSA.getInstance(Base64.getEncoder().encodeToString(lKeys.getPublic().getEncoded()),
				Base64.getEncoder().encodeToString(lKeys.getPrivate().getEncoded()));
		try (Connection lConnection = DriverManager.getConnection("jdbc:xlx:|org.postgresql.Driver|jdbc:postgresql:" + PG
				+ "|meltara|" + lRsa.encryptB64Coded("meltara") + "|y")) {
			assertTrue(lConnection instanceof HAConnection);
			PreparedStatement lStatement = lConnection.prepareStatement("SELECT ? || 'b'");
			lStatement.setString(1, "a");
			ResultSet lResultSet = lStatement.executeQuery();
			assertTrue(lResultSet.next());
			assertEquals("ab", lResultSet.getString(1));
		} finally {
			EncryptionUtilsRSA.getInstance(DBHelper.PUBLIC_KEY, DBHelper.PRIVATE_KEY);
		}
		// With no y field and a wrong password, connecting must fail with SQLException.
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:xlx:|org.postgresql.Driver|jdbc:postgresql:" + PG
				+ "|meltara|wrong"));
	}

	@Test
	void aResetLinkIsRebuiltAndRetriedInAutoCommitOnlyAndOtherErrorsPassThrough() throws Exception {
		Class.forName(HADriver.class.getName());
		// Registered by hand so the jdbc:drop: target inside the xlx URL is opened through it,
		// which lets the link be cut on demand.
		DriverManager.registerDriver(new DroppingDriver());
		HAConnection lConnection = (HAConnection) DriverManager.getConnection("jdbc:xlx:|x|jdbc:drop:postgresql:" + PG + "|meltara|meltara");
		Statement lStatement = lConnection.createStatement();
		Connection lFirst = lConnection.getOrigConnection();
		// An SQL error that is not a dropped link reaches the caller, and assertSame checks that
		// the underlying connection was kept.
		assertThrows(SQLException.class, () -> lStatement.executeQuery("SELECT * FROM no_such_table_ha"));
		assertSame(lFirst, lConnection.getOrigConnection());

		// From here every call on the old proxied connection fails. In auto-commit mode the query
		// still succeeds, and it runs on a new underlying connection.
		DroppingDriver.dropAll();
		ResultSet lResultSet = lStatement.executeQuery("SELECT 1");
		assertTrue(lResultSet.next());
		assertNotSame(lFirst, lConnection.getOrigConnection());
		// A batch added before the drop is added again on the rebuilt statement.
		String lTable = "ha_batch_" + System.nanoTime();
		lStatement.executeUpdate("CREATE TABLE " + lTable + " (id int)");
		lStatement.addBatch("INSERT INTO " + lTable + " VALUES (1)");
		lStatement.addBatch("INSERT INTO " + lTable + " VALUES (2)");
		// Both queued INSERTs must be present after the drop, so the count is 2.
		DroppingDriver.dropAll();
		lStatement.executeBatch();
		lResultSet = lStatement.executeQuery("SELECT COUNT(*) FROM " + lTable);
		assertTrue(lResultSet.next());
		int lCount = lResultSet.getInt(1);
		// The table is dropped before the count is asserted, so a wrong count still leaves no
		// table behind.
		lStatement.executeUpdate("DROP TABLE " + lTable);
		assertEquals(2, lCount);

		// With auto-commit off the dropped call is not retried: its error reaches the caller. The
		// link is still rebuilt, so the next query works and auto-commit stays false.
		lConnection.setAutoCommit(false);
		DroppingDriver.dropAll();
		SQLException lException = assertThrows(SQLException.class, () -> lStatement.executeQuery("SELECT 2"));
		assertTrue(lException.getMessage().contains("Connection reset by peer"));
		lResultSet = lStatement.executeQuery("SELECT 3");
		assertTrue(lResultSet.next());
		assertEquals(3, lResultSet.getInt(1));
		assertFalse(lConnection.getAutoCommit());
		lConnection.close();
	}

	/**
	 * Stands in for a SQL Server link that drops: jdbc:drop:... opens jdbc:... and, after dropAll,
	 * every call on the connections opened so far fails with jTDS's "Connection reset by peer".
	 */
	public static class DroppingDriver implements Driver {
		/**
		 * One flag per connection opened so far, held in a one-element array so that the proxies
		 * and dropAll share the same mutable value. The list is guarded by the class lock.
		 */
		static final List<boolean[]> links = new ArrayList<boolean[]>();

		static synchronized void dropAll() {
			for (boolean[] lDropped : links) lDropped[0] = true;
		}

		public Connection connect(String pUrl, Properties pInfo) throws SQLException {
			// Returning null for other URLs lets DriverManager try the next driver, as the JDBC
			// Driver contract expects.
			if (!acceptsURL(pUrl)) return null;
			boolean[] lDropped = { false };
			synchronized (DroppingDriver.class) {
				links.add(lDropped);
			}
			return (Connection) wrap(DriverManager.getConnection(pUrl.replace("jdbc:drop:", "jdbc:"), pInfo), Connection.class, lDropped);
		}

		/**
		 * Once the flag is set, every call except close throws, so a dropped connection can still
		 * be closed. Any returned Statement is wrapped with the method's declared return type,
		 * such as PreparedStatement, and the same flag, so it drops together with its connection.
		 * Result sets and other values are returned unwrapped.
		 */
		static Object wrap(Object pTarget, Class<?> pInterface, boolean[] pDropped) {
			return Proxy.newProxyInstance(DroppingDriver.class.getClassLoader(), new Class<?>[] { pInterface }, (pProxy, pMethod, pArgs) -> {
				if (pDropped[0] && !pMethod.getName().equals("close")) throw new SQLException("I/O Error: Connection reset by peer");
				try {
					Object lResult = pMethod.invoke(pTarget, pArgs);
					return lResult instanceof Statement ? wrap(lResult, pMethod.getReturnType(), pDropped) : lResult;
				} catch (InvocationTargetException lException) {
					// Rethrows the cause so callers see the driver's own SQLException rather than
					// the reflection wrapper.
					throw lException.getCause();
				}
			});
		}

		public boolean acceptsURL(String pUrl) {
			return pUrl.startsWith("jdbc:drop:");
		}

		public DriverPropertyInfo[] getPropertyInfo(String pUrl, Properties pInfo) {
			return new DriverPropertyInfo[0];
		}

		public int getMajorVersion() {
			return 1;
		}

		public int getMinorVersion() {
			return 0;
		}

		public boolean jdbcCompliant() {
			return false;
		}

		public Logger getParentLogger() {
			return null;
		}
	}
}
