/*
 * Checks that a REST-style URL is rewritten into a ControllerServlet command. An issue is saved,
 * its id is read from the LOV list, and the issue is then fetched through /rest/issues/{id}.
 * Asking for id 0 yields an empty list.
 */
package com.meltara.common.http.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.BackEnd;

import org.junit.jupiter.api.Test;

class RestFilterTest {

	@Test
	void restUrlReachesControllerServletWithTheTemplateParameters() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		String lDesc = "rest " + System.nanoTime();
		lClient.cmd("SaveIssueTracker", "ITIssueDesc", lDesc, "ITRecordCreator", "admin");
		String lId = lClient.cmd("ListIssueTrackersForLOV").replaceAll(".*~(\\d+)\\|" + lDesc + "~.*", "$1");
		// common.resturl: /rest/issues -> /ControllerServlet?Cmd=ListIssueTrackers&ITId=$0
		String lReply = lClient.get("/rest/issues/" + lId);
		// One IssueTracker row whose leading fields are the id and description.
		assertTrue(lReply.startsWith("0||1~IssueTracker|" + lId + "|" + lDesc + "|"), lReply);
		assertEquals("0||0~", lClient.get("/rest/issues/0"));
		lClient.cmd("DeleteIssueTracker", "ITId", lId, "ITRecordVersion", "1");
	}
}
