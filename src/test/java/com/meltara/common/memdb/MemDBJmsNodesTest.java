/*
 * Runs two web back-end nodes in separate JVMs that share one ActiveMQ broker, and checks that a
 * reference-code save on either node appears on the other, and that a ReloadTable command sent
 * from one node makes the other reload from the database while the sender keeps its cached rows.
 * node prepares each JVM's folder and launch, login waits for the node's messaging clients before
 * logging in, and lists polls a node's listing for a code. A second test checks MemoryDBConnection
 * rollback and a prefix lookup on a non-unique index after a delete.
 */
package com.meltara.common.memdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.BackEnd;
import com.meltara.JavaPeer;
import com.meltara.common.io.test.TestBean;
import com.meltara.common.registry.bean.RefCodesBean;
import com.meltara.common.registry.dao.RefCodesDAO;
import com.meltara.common.utilities.DBHelper;
import com.meltara.common.web.embedded.TomcatEmbeddedRunner;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ActiveMQBrokerStub;

/**
 * Two back-end nodes, each in its own JVM with MemoryDB JmsUrl pointing at the stand-in broker.
 */
class MemDBJmsNodesTest {

	@TempDir
	File dir;

	/**
	 * Each node gets its own folder holding MemoryDB.properties with the broker URL, a UniqueId
	 * system property equal to its name, the context path app, the webapp folder and its own HTTP
	 * port.
	 */
	JavaPeer node(String pName, String pJmsUrl, int pPort) throws Exception {
		File lDir = new File(dir, pName);
		lDir.mkdirs();
		Files.writeString(new File(lDir, "MemoryDB.properties").toPath(), "JmsUrl=" + pJmsUrl + "\n");
		return new JavaPeer(lDir, "-DUniqueId=" + pName, TomcatEmbeddedRunner.class.getName(), "app",
				new File("src/main/webapp").getAbsolutePath(), "" + pPort);
	}

	static String login(JavaPeer pNode, BackEnd.Client pClient) throws Exception {
		pNode.await("MQSubscriber connected");
		pNode.await("MQPublisher connected");
		// Login is retried every 500 ms while the web application starts, at most 122 tries, about
		// 61 seconds.
		for (int i = 0; ; i++) {
			try {
				return pClient.login("admin", "Admin@123");
			} catch (Exception pException) {
				if (i > 120) throw pException;
				Thread.sleep(500);
			}
		}
	}

	static boolean lists(BackEnd.Client pClient, String pKey, String pCode) throws Exception {
		for (int i = 0; i < 100; i++) {
			// Matching |code| with both delimiters stops a code from matching as the prefix of a
			// longer one; 100 polls 100 ms apart give about 10 seconds.
			if (pClient.cmd("ListRefCodess", "LoginKey", pKey).contains("|" + pCode + "|")) return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	@Timeout(180)
	void nodesShareRefCodeChangesAndReloadTablesOnEachOther() throws Exception {
		// Base-36 upper-case nanoTime makes the codes unique per run, so rows left over from
		// another run cannot satisfy the checks.
		String lSuffix = Long.toString(System.nanoTime(), 36).toUpperCase();
		BrokerService lBroker = ActiveMQBrokerStub.start(JavaPeer.freePort());
		String lUrl = lBroker.getTransportConnectors().get(0).getConnectUri().toString();
		int lPortA = JavaPeer.freePort(), lPortB = JavaPeer.freePort();
		try (JavaPeer lNodeA = node("nodeA" + lSuffix, lUrl, lPortA); JavaPeer lNodeB = node("nodeB" + lSuffix, lUrl, lPortB)) {
			BackEnd.Client lA = new BackEnd.Client("http://127.0.0.1:" + lPortA + "/app");
			BackEnd.Client lB = new BackEnd.Client("http://127.0.0.1:" + lPortB + "/app");
			String lKeyA = login(lNodeA, lA), lKeyB = login(lNodeB, lB);
			// Both nodes load their reference codes now, so later rows can only come over the broker.
			assertTrue(lA.cmd("ListRefCodess", "LoginKey", lKeyA).startsWith("0|") && lB.cmd("ListRefCodess", "LoginKey", lKeyB).startsWith("0|"));

			lA.cmd("SaveRefCodes", "LoginKey", lKeyA, "RECCode", "JMSA" + lSuffix, "RECCodeDesc", "from A", "RECDataType", "1");
			assertTrue(lists(lB, lKeyB, "JMSA" + lSuffix));
			lB.cmd("SaveRefCodes", "LoginKey", lKeyB, "RECCode", "JMSB" + lSuffix, "RECCodeDesc", "from B", "RECDataType", "1");
			assertTrue(lists(lA, lKeyA, "JMSB" + lSuffix));

			// A row written to the database only: ReloadTable on A reloads B, not A itself.
			RefCodesBean lBean = new RefCodesBean();
			lBean.setCode("JMSC" + lSuffix);
			lBean.setCodeDesc("database only");
			lBean.setDataType(1L);
			try (Connection lConnection = DBHelper.getInstance().getConnection()) {
				new RefCodesDAO().insert(lConnection, lBean, true);
			}
			// A 0| reply only means the message was sent; the checks after it show the effect: B
			// lists JMSC while A does not.
			assertTrue(lA.cmd("ReloadTable", "LoginKey", lKeyA, "TableName", "ReloadRefCodeMaster").startsWith("0|"));
			assertTrue(lists(lB, lKeyB, "JMSC" + lSuffix));
			assertFalse(lA.cmd("ListRefCodess", "LoginKey", lKeyA).contains("|JMSC" + lSuffix + "|"));
		} finally {
			lBroker.stop();
			try (Connection lConnection = DBHelper.getInstance().getConnection();
					PreparedStatement lStatement = lConnection.prepareStatement("DELETE FROM refcodes WHERE RECCode IN (?, ?, ?)")) {
				// i picks A, B and C in turn, so the three placeholders become JMSA, JMSB and
				// JMSC, each followed by the suffix.
				for (int i = 0; i < 3; i++) lStatement.setString(i + 1, "JMS" + "ABC".charAt(i) + lSuffix);
				lStatement.executeUpdate();
			}
		}
	}

	@Test
	void rollbackRestoresARowSelectedTwiceAndAPrefixSkipsAnEmptiedLeaf() throws Exception {
		String lTable = "TestTable" + System.nanoTime();
		MemoryTable lMemoryTable = new MemoryTable(lTable, TestBean.class);
		lMemoryTable.addIndex("MAId", true, new int[] { 0 });
		// MAAEId is non-unique over two fields, so a lookup that passes one value below searches
		// by prefix.
		lMemoryTable.addIndex("MAAEId", false, new int[] { 1, 2 });
		MemoryDBManager.getInstance().addTable(lMemoryTable);
		try {
			MemoryDBConnection lConnection = MemoryDBManager.getInstance().getConnection();
			for (long i = 1; i < 3; i++) {
				TestBean lBean = new TestBean();
				lBean.setId(i);
				lBean.setAEId(5L);
				lBean.setExchange(i);
				lBean.setIndexName("first");
				lConnection.addRow(lTable, lBean);
			}
			// Committing first makes the two rows the base state that the rollback returns to.
			lConnection.commitTransaction();
			TestBean lRow = (TestBean) lConnection.selectSingleRowForUpdate(lTable, "MAId", new Object[] { 1L });
			lRow.setIndexName("changed");
			// The same row is selected for update a second time after it was changed; the rollback
			// must still restore the first state, so the test expects first and not changed.
			lConnection.selectSingleRowForUpdate(lTable, "MAId", new Object[] { 1L });
			lConnection.rollbackTransaction();
			assertEquals("first", lRow.getIndexName());
			// Row 2 goes; its emptied leaf under AEId 5 must not hide row 1 from a lookup by AEId alone.
			lConnection.deleteRow(lTable, "MAId", new Object[] { 2L });
			// assertSame shows that the lookup returns the very object selected earlier, restored
			// in place by the rollback.
			assertSame(lRow, lConnection.selectSingleRow(lTable, "MAAEId", new Object[] { 5L }));
		} finally {
			MemoryDBManager.getInstance().dropTable(lTable);
		}
	}
}
