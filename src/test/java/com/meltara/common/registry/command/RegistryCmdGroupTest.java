/*
 * Runs the registry commands end to end. A pipe-delimited registry file is posted as a multipart
 * Upload, processed as a batch job, and checked in the tables and through a reloaded
 * RegistryHelper; Download writes an entry back in the same format, which must upload back without
 * change. Entry values are saved, read, listed and deleted through the command layer on nodes and
 * entries inserted straight through the DAOs. Helpers build the multipart body, poll the batch
 * status, read one value by SQL and soft-delete the test's nodes by zeroing record versions.
 */
package com.meltara.common.registry.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.BackEnd;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.registry.bean.RegistryNodeBean;
import com.meltara.common.registry.dao.RegistryEntryDAO;
import com.meltara.common.registry.dao.RegistryNodeDAO;
import com.meltara.common.utilities.DBHelper;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RegistryCmdGroupTest {

	@Test
	void uploadImportsTheFileAsABatchJobAndDownloadExportsAnEntry() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		String lKey = lClient.login("admin", "Admin@123");
		String lRoot = "root" + System.nanoTime(), lOther = lRoot.replace("root", "other");
		// Each line is a record type with pipe-separated fields, ending in the dotted path for
		// nodes and entries; braces hold the value lines of the entry just above. The hosts values
		// are written with h2 first.
		String lFile = "RegistryNodes|" + lRoot + "|root|1|" + lRoot + "\nRegistryNodes|sub|child|1|" + lRoot + ".sub\n"
				+ "RegistryEntries|port|2||0|8080|a Long|1|" + lRoot + ".sub.port\n"
				+ "RegistryEntries|hosts|1||1||a list|1|" + lRoot + ".hosts\n{\nRegistryEntryValues|2||h2|1\nRegistryEntryValues|1||h1|1\n}\n"
				+ "RegistryEntries|keys|1||2||keyed|1|" + lRoot + ".keys\n{\nRegistryEntryValues|0|k1|v1|1\n}\n"
				+ "RegistryNodes|" + lOther + "|other root|1|" + lOther + "\n";
		String lJobId = upload(lClient, lKey, lFile);
		// Nine records, three nodes, three entries and three values, give total and success counts
		// of 9; brace lines are not counted, and status 3 is the one upload() waits for.
		assertEquals("3|9|9|reg.txt", query("SELECT concat(BFStatus, '|', BFTotalCount, '|', BFSuccessCount, '|', BFFileName) FROM batchfiles WHERE BFBJLId = ?", Long.valueOf(lJobId)));
		assertEquals("IMPREG", query("SELECT BJLJobCode FROM batchjoblog WHERE BJLId = ?", Long.valueOf(lJobId)));
		// A path with no dot is stored at top level, parent 0.
		assertEquals("0", query("SELECT RNParentId FROM registrynodes WHERE RNName = ?", lOther));

		// Discards the held instance so getInstance builds a new one that sees the imported rows.
		RegistryHelper.dropInstance();
		RegistryHelper lRegistry = RegistryHelper.getInstance();
		assertEquals(Long.valueOf(8080), lRegistry.getLong(lRoot + ".sub.port"));
		// h1 comes first although its line came second: values are ordered by their leading field,
		// as the download below also shows.
		assertArrayEquals(new String[] {"h1", "h2"}, lRegistry.getStringList(lRoot + ".hosts"));
		assertEquals("v1", lRegistry.getStringUsingKey(lRoot + ".keys", "k1"));

		String lRootId = query("SELECT RNId FROM registrynodes WHERE RNName = ?", lRoot);
		String lHostsId = query("SELECT REId FROM registryentries WHERE \"REName\" = 'hosts' AND RERNId = ?", Long.valueOf(lRootId));
		// send returns the full HTTP response, so both the body and the attachment header can be
		// checked.
		HttpResponse<String> lDownload = lClient.send("Download", "Parent", lRootId, "Entry", lHostsId);
		assertEquals("RegistryEntries|hosts|1||1||a list|0|" + lRoot + ".hosts\n{\nRegistryEntryValues|1||h1|0\nRegistryEntryValues|2||h2|0\n}\n", lDownload.body());
		assertEquals("attachment; filename=hosts.txt", lDownload.headers().firstValue("content-disposition").orElse(null));
		// An unknown entry id gives an empty reply.
		assertEquals("", lClient.cmd("Download", "Parent", lRootId, "Entry", "999999999"));
		// lOther is nested under lRoot, then a node is given the path lOther.lRoot+k; its parent
		// has parent 0, so the first path segment resolved to the top-level lOther, not the nested
		// one.
		upload(lClient, lKey, "RegistryNodes|" + lOther + "|nested|1|" + lRoot + "." + lOther + "\nRegistryNodes|" + lRoot + "k|kid|1|" + lOther + "." + lRoot + "k\n");
		assertEquals("0", query("SELECT p.RNParentId FROM registrynodes k JOIN registrynodes p ON p.RNId = k.RNParentId WHERE k.RNName = ?", lRoot + "k"));
		cleanUp(lRoot, lOther);
	}

	@Test
	void aDownloadedEntryUploadsBackUnchanged() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		String lKey = lClient.login("admin", "Admin@123");
		// pushfileconfig is an entry already present in the database; the test only reads and
		// re-uploads it.
		Long lEntry = Long.valueOf(query("SELECT REId FROM registryentries WHERE \"REName\" = ?", "pushfileconfig"));
		// Live values, version above 0, joined with ~ in sequence order for a before/after
		// comparison.
		String lValues = "SELECT string_agg(REVValue, '~' ORDER BY REVSeqNo) FROM registryentryvalues WHERE REVRecordVersion > 0 AND REVREId = ?";
		String lBefore = query(lValues, lEntry);
		assertTrue(lBefore.contains("^host=127.0.0.1^port=2121^") && lBefore.contains("^path=/inbox"), lBefore);
		// Parent 0 with the entry id downloads it; the text is uploaded as is.
		upload(lClient, lKey, lClient.cmd("Download", "Parent", "0", "Entry", lEntry.toString()));
		assertEquals(lBefore, query(lValues, lEntry));
	}

	@Test
	void entryValuesAreSavedListedAndDeleted() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		String lKey = lClient.login("admin", "Admin@123");
		String lName = "entries" + System.nanoTime();
		Long lRoot, lStruct, lPlain, lMulti, lKeyed, lConns;
		try (Connection lConnection = DBHelper.getInstance().getConnection()) {
			lRoot = node(lConnection, lName, 0L, null);
			// The structure node's description is the field entry ids joined by ^, for example
			// 101^102.
			String lFields = entry(lConnection, "host", lRoot, 1, null, 0, null) + "^" + entry(lConnection, "port", lRoot, 2, null, 0, null);
			lStruct = node(lConnection, lName + "conn", lRoot, lFields);
			lPlain = entry(lConnection, "plain", lRoot, 2, null, 0, "1");
			lMulti = entry(lConnection, "multi", lRoot, 1, null, 1, null);
			lKeyed = entry(lConnection, "keyed", lRoot, 1, null, 2, null);
			// conns has type 0 and points at the structure node, so its values have host and port
			// fields.
			lConns = entry(lConnection, "conns", lRoot, 0, lStruct, 1, null);
		}
		// Asks the server to reload entry values after these rows were written directly.
		assertEquals("0|Reloaded Successfully", lClient.cmd("ReloadRegistryEntryValues", "LoginKey", lKey));

		// Type 2 is checked as numeric, so x is refused while 42 saves.
		assertEquals("1|Please enter only a numeric value for the field plain", save(lClient, lKey, lPlain, lPlain, 2, 0, "RERNId", lRoot.toString(), "plain", "x"));
		assertEquals("0|Saved Successfully", save(lClient, lKey, lPlain, lPlain, 2, 0, "RERNId", lRoot.toString(), "plain", "42"));
		// For the plain entry the value id sent is the entry id itself, and the value shows beside
		// it.
		assertTrue(lClient.cmd("GetRegistryEntryValues", "REId", lPlain.toString()).startsWith("0|null|2~Id|plain~" + lPlain + "|42~"));
		assertEquals("0|Saved Successfully", save(lClient, lKey, null, lMulti, 1, 1, "multi", "x"));
		assertEquals("0|Saved Successfully", save(lClient, lKey, null, lMulti, 1, 1, "multi", "y"));
		String lX = query("SELECT min(REVId) FROM registryentryvalues WHERE REVREId = ?", lMulti);
		String lY = query("SELECT max(REVId) FROM registryentryvalues WHERE REVREId = ?", lMulti);
		// The two saves got sequence numbers 1 and 2 in save order.
		assertEquals("0|null|3~Id|Seq|multi~" + lX + "|1|x~" + lY + "|2|y~multi^null", lClient.cmd("GetRegistryEntryValues", "REId", lMulti.toString()));
		// With Id the listing narrows to that one value and adds its record version.
		assertEquals("0|1^1|2~Id|RecordVersion|Seq|multi~" + lX + "|1|1|x~", lClient.cmd("ListRegistryEntryValues", "REId", lMulti.toString(), "Id", lX));
		assertEquals("0|Saved Successfully", save(lClient, lKey, null, lKeyed, 1, 2, "Key", "a", "keyed", "A"));
		// A second value with key a is refused.
		assertEquals("1|Value entered for field Key already exists. Please enter unique values only.", save(lClient, lKey, null, lKeyed, 1, 2, "Key", "a", "keyed", "B"));
		assertEquals("0|Saved Successfully", save(lClient, lKey, null, lConns, 0, 1, "host", "h", "port", ""));
		String lConn = query("SELECT REVId FROM registryentryvalues WHERE REVREId = ?", lConns);
		// The empty port comes back as an empty field after h.
		assertEquals("0|" + lStruct + "|2~Id|Seq|host|port~" + lConn + "|1|h|~host^null|port^null", lClient.cmd("GetRegistryEntryValues", "REId", lConns.toString()));

		assertEquals("0|Deleted Successfully", lClient.cmd("DeleteRegistryEntryValues", "LoginKey", lKey, "REId", lMulti.toString(), "Id", lX));
		assertFalse(lClient.cmd("GetRegistryEntryValues", "REId", lMulti.toString()).contains("|x~"));
		// The plain entry's value is deleted with the entry id as value id; the tree below then no
		// longer lists plain.
		assertEquals("0|Deleted Successfully", lClient.cmd("DeleteRegistryEntryValues", "LoginKey", lKey, "REId", lPlain.toString(), "Id", lPlain.toString()));
		String lTree = lClient.cmd("ListRegistryValues");
		// Tree items are arrays of a number, the id, the parent id and the quoted name; the root
		// has a null parent.
		assertTrue(lTree.contains("[1," + lRoot + ",null,\"" + lName + "\"]") && lTree.contains("[2," + lKeyed + "," + lRoot + ",\"keyed\"]"), lTree);
		assertFalse(lTree.contains("," + lPlain + ","));
		cleanUp(lName);
	}

	/** Posts the registry file to Upload as the file input txtFile and returns the batch job id once its file is processed. */
	private static String upload(BackEnd.Client pClient, String pKey, String pFile) throws Exception {
		String lBoundary = "boundary" + System.nanoTime();
		// The three parts are Cmd, LoginKey and the file as txtFile named reg.txt, the name the
		// batch table records.
		String lBody = "--" + lBoundary + "\r\nContent-Disposition: form-data; name=\"Cmd\"\r\n\r\nUpload\r\n--" + lBoundary
				+ "\r\nContent-Disposition: form-data; name=\"LoginKey\"\r\n\r\n" + pKey + "\r\n--" + lBoundary
				+ "\r\nContent-Disposition: form-data; name=\"txtFile\"; filename=\"reg.txt\"\r\n\r\n" + pFile + "\r\n--" + lBoundary + "--\r\n";
		String lPage = pClient.http.send(HttpRequest.newBuilder(URI.create(pClient.url + "/ControllerServlet"))
				.header("Content-Type", "multipart/form-data; boundary=" + lBoundary)
				.POST(HttpRequest.BodyPublishers.ofString(lBody)).build(), HttpResponse.BodyHandlers.ofString()).body();
		// The reply lists the started job as 1~id|IMPREG|; the id is taken from there.
		Matcher lMatcher = Pattern.compile("0\\|\\|1~(\\d+)\\|IMPREG\\|").matcher(lPage);
		assertTrue(lMatcher.find(), lPage);
		String lJobId = lMatcher.group(1);
		// Polls every 100 ms up to 100 times, about 10 seconds, and returns the id even if status
		// 3 is never reached.
		for (int i = 0; i < 100 && !"3".equals(query("SELECT BFStatus FROM batchfiles WHERE BFBJLId = ?", Long.valueOf(lJobId))); i++) {
			Thread.sleep(100);
		}
		return lJobId;
	}

	/** Saves through SaveRegistryEntryValues; pFields are field name/value pairs, "RERNId" is sent as it is. */
	private static String save(BackEnd.Client pClient, String pKey, Long pId, Long pEntryId, long pType, long pFlags, String... pFields) throws Exception {
		// Id is empty for a new value, and RecordVersion is always 1.
		List<String> lParams = new ArrayList<>(List.of("LoginKey", pKey, "Id", pId == null ? "" : pId.toString(), "RecordVersion", "1",
				"REId", pEntryId.toString(), "REDataType", String.valueOf(pType), "REFlags", String.valueOf(pFlags)));
		int lNos = 0;
		// Each field other than RERNId is also announced as ParamN, with Nos the count;
		// Key,a,keyed,A sends Param0=Key, Key=a, Param1=keyed, keyed=A, Nos=2.
		for (int i = 0; i < pFields.length; i += 2) {
			if (!pFields[i].equals("RERNId")) lParams.addAll(List.of("Param" + lNos++, pFields[i]));
			lParams.addAll(List.of(pFields[i], pFields[i + 1]));
		}
		lParams.addAll(List.of("Nos", String.valueOf(lNos)));
		return pClient.cmd("SaveRegistryEntryValues", lParams.toArray(new String[0]));
	}

	/**
	 * Inserts a node through the DAO and returns the id the insert set on the bean.
	 */
	private static Long node(Connection pConnection, String pName, Long pParentId, String pDescription) throws Exception {
		RegistryNodeBean lBean = new RegistryNodeBean();
		lBean.setName(pName);
		lBean.setParentId(pParentId);
		lBean.setDescription(pDescription);
		new RegistryNodeDAO().insert(pConnection, lBean, true);
		return lBean.getId();
	}

	/**
	 * Inserts an entry the same way; pStructureId links the entry to a structure node.
	 */
	private static Long entry(Connection pConnection, String pName, Long pNodeId, long pType, Long pStructureId, long pFlags, String pValue) throws Exception {
		RegistryEntryBean lBean = new RegistryEntryBean();
		lBean.setName(pName);
		lBean.setRnId(pNodeId);
		lBean.setDatatType(pType);
		lBean.setStructureRnId(pStructureId);
		lBean.setFlags(pFlags);
		lBean.setValue(pValue);
		new RegistryEntryDAO().insert(pConnection, lBean, true);
		return lBean.getId();
	}

	/**
	 * Returns the first column of the first row as a string, or null when there is no row.
	 */
	private static String query(String pSql, Object pValue) throws Exception {
		try (Connection lConnection = DBHelper.getInstance().getConnection(); PreparedStatement lStatement = lConnection.prepareStatement(pSql)) {
			lStatement.setObject(1, pValue);
			ResultSet lResult = lStatement.executeQuery();
			return lResult.next() ? lResult.getString(1) : null;
		}
	}

	/** Soft-deletes the test's own root nodes (unique names), their child nodes and the entries under both. */
	private static void cleanUp(String... pRootNames) throws Exception {
		// Both placeholders in the node condition receive the same array of root names.
		String lNodes = "RNName = ANY (?) OR RNParentId IN (SELECT RNId FROM registrynodes WHERE RNName = ANY (?))";
		try (Connection lConnection = DBHelper.getInstance().getConnection()) {
			for (String lSql : new String[] {"UPDATE registryentries SET RERecordVersion = 0 WHERE RERNId IN (SELECT RNId FROM registrynodes WHERE " + lNodes + ")",
					"UPDATE registrynodes SET RNRecordVersion = 0 WHERE " + lNodes}) {
				try (PreparedStatement lStatement = lConnection.prepareStatement(lSql)) {
					lStatement.setArray(1, lConnection.createArrayOf("varchar", pRootNames));
					lStatement.setArray(2, lConnection.createArrayOf("varchar", pRootNames));
					lStatement.executeUpdate();
				}
			}
		}
	}
}
