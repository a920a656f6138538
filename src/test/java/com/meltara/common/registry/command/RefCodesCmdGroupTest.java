/*
 * Logs in and drives reference codes and their values through save, LOV, list, get and delete
 * commands, matching the pipe- and tilde-delimited replies. Code names carry System.nanoTime so
 * ids can be cut from shared LOV lists by regex. A code is saved at version 1 and an update moves
 * it to 2, so a repeat with version 1 and a delete without a version fail.
 */
package com.meltara.common.registry.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.BackEnd;

import org.junit.jupiter.api.Test;

/** RefCodesCmdGroup and RefCodeValuesCmdGroup over HTTP. */
class RefCodesCmdGroupTest {

	@Test
	void refCodesAreSavedListedAndDeleted() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		String lKey = lClient.login("admin", "Admin@123");
		String lCode = "REC" + System.nanoTime();
		assertEquals("0|Saved Successfully", lClient.cmd("SaveRefCodes", "LoginKey", lKey, "RECCode", lCode, "RECCodeDesc", "d"));
		// Takes the id written just before |code~ in the LOV reply.
		String lId = lClient.cmd("ListRefCodessForLOV", "LoginKey", lKey).replaceAll(".*~(\\d+)\\|" + lCode + "~.*", "$1");
		// FieldIds names the field to update; the listing below still shows the code, now with d2
		// and the 2 that the delete must send.
		assertEquals("0|Saved Successfully", lClient.cmd("SaveRefCodes", "LoginKey", lKey, "RECId", lId, "RECRecordVersion", "1", "RECCodeDesc", "d2", "FieldIds", "2"));
		assertTrue(lClient.cmd("ListRefCodess", "LoginKey", lKey, "FieldIds", "0,1,2,10").contains("~" + lId + "|" + lCode + "|d2|2~"));
		assertEquals("1|Record does not exist or has been already modified.", lClient.cmd("SaveRefCodes", "LoginKey", lKey, "RECId", lId, "RECRecordVersion", "1", "FieldIds", "2"));
		assertEquals("1|Mandatory parameter RECRecordVersion missing", lClient.cmd("DeleteRefCodes", "LoginKey", lKey, "RECId", lId));
		assertEquals("0|Deleted Successfully", lClient.cmd("DeleteRefCodes", "LoginKey", lKey, "RECId", lId, "RECRecordVersion", "2"));
		assertTrue(!lClient.cmd("ListRefCodessForLOV", "LoginKey", lKey).contains(lCode));
	}

	@Test
	void refCodeValuesAreSavedListedAndDeleted() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		String lKey = lClient.login("admin", "Admin@123");
		String lCode = "RCV" + System.nanoTime();
		lClient.cmd("SaveRefCodes", "LoginKey", lKey, "RECCode", lCode);
		String lRecId = lClient.cmd("ListRefCodessForLOV", "LoginKey", lKey).replaceAll(".*~(\\d+)\\|" + lCode + "~.*", "$1");
		// The value is saved at sequence 1 under the new code's id.
		assertEquals("0|Saved Successfully", lClient.cmd("SaveRefCodeValues", "LoginKey", lKey, "RCVRECId", lRecId, "RCVSeqNo", "1", "RCVValue", "V1", "RCVDesc", "one"));
		String lList = lClient.cmd("ListRefCodeValuess", "LoginKey", lKey, "RCVRECId", lRecId, "FieldIds", "0,1,3,4,10");
		assertTrue(lList.matches("0\\|\\|1~\\d+\\|" + lRecId + "\\|V1\\|one\\|" + lCode + "~"), lList);
		// Splitting "0||1~id|…" on ~ and | gives "0", "", "1", id, so index 3 is the value id.
		String lId = lList.split("[~|]")[3];
		assertTrue(lClient.cmd("ListRefCodeValuessForLOV", "LoginKey", lKey).contains("~" + lId + "|" + lRecId + "~"));
		// A value update sends no record version and still saves.
		assertEquals("0|Saved Successfully", lClient.cmd("SaveRefCodeValues", "LoginKey", lKey, "RCVId", lId, "RCVRECId", lRecId, "RCVDesc", "uno", "FieldIds", "4"));
		// MBean "CRM|RECCode=code" looks values up through their reference code; the reply starts
		// with ~RCV and the row, now with description uno.
		assertTrue(lClient.cmd("GetRefCodeValues", "LoginKey", lKey, "MBean", "CRM|RECCode=" + lCode).startsWith("0|~RCV|" + lId + "|" + lRecId + "|1|V1|uno|"));
		assertTrue(lClient.cmd("ListRefCodeValuess", "LoginKey", lKey, "MBean", "CRM|RECCode=" + lCode).startsWith("0|~RCV|" + lId + "|"));

		// A reference code that does not exist and a value id that does not exist give different
		// errors.
		assertEquals("1|Invalid value for field : Reference Code", lClient.cmd("SaveRefCodeValues", "LoginKey", lKey, "RCVRECId", "999999999", "RCVValue", "V"));
		assertEquals("1|Record does not exist or has been already modified.", lClient.cmd("SaveRefCodeValues", "LoginKey", lKey, "RCVId", "999999999", "RCVRECId", lRecId));
		assertEquals("1|Mandatory parameter RCVId missing", lClient.cmd("DeleteRefCodeValues", "LoginKey", lKey));
		// a value whose reference code is gone is still listed, without the code
		lClient.cmd("DeleteRefCodes", "LoginKey", lKey, "RECId", lRecId, "RECRecordVersion", "1");
		assertEquals("0||1~" + lId + "|" + lRecId + "|V1|uno|~", lClient.cmd("ListRefCodeValuess", "LoginKey", lKey, "RCVRECId", lRecId, "FieldIds", "0,1,3,4,10"));
		assertEquals("0|Deleted Successfully", lClient.cmd("DeleteRefCodeValues", "LoginKey", lKey, "RCVId", lId));
		// After the delete the same filter lists nothing.
		assertEquals("0||0~", lClient.cmd("ListRefCodeValuess", "LoginKey", lKey, "RCVRECId", lRecId));
	}
}
