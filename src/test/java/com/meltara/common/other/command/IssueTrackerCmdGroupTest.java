/*
 * Runs one issue through save, LOV lookup, filtered listing, update and delete, comparing each
 * reply string. The record version goes from 1 to 2 on the update, so a resave with version 1 and
 * a delete without a version both fail.
 */
package com.meltara.common.other.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.BackEnd;

import org.junit.jupiter.api.Test;

class IssueTrackerCmdGroupTest {

	@Test
	void issuesAreSavedListedAndDeleted() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		String lDesc = "issue " + System.nanoTime();
		assertEquals("0|Saved Successfully", lClient.cmd("SaveIssueTracker", "ITIssueDesc", lDesc, "ITType", "1", "ITPriority", "2", "ITReleaseDate", "15-12-2026", "ITRecordCreator", "admin"));
		// Captures the digits just before |description~ in the LOV reply; if the description is
		// absent, replaceAll returns the reply unchanged.
		String lId = lClient.cmd("ListIssueTrackersForLOV").replaceAll(".*~(\\d+)\\|" + lDesc + "~.*", "$1");
		// substring(6) drops the "issue " prefix, so the filter gets only the nanoTime digits.
		String lList = lClient.cmd("ListIssueTrackers", "ITIssueDesc", lDesc.substring(6), "ITReleaseDate1", "14-12-2026", "ITReleaseDate2", "16-12-2026");
		assertTrue(lList.startsWith("0||1~IssueTracker|" + lId + "|" + lDesc + "|1|||2|||||15-12-2026|admin|"), lList);
		// A start date after the release date leaves the list empty.
		assertEquals("0||0~", lClient.cmd("ListIssueTrackers", "ITId", lId, "ITReleaseDate1", "16-12-2026"));

		assertEquals("0|Saved Successfully", lClient.cmd("SaveIssueTracker", "ITId", lId, "ITRecordVersion", "1", "ITIssueDesc", lDesc, "ITStatus", "2"));
		assertEquals("1|Application error.", lClient.cmd("SaveIssueTracker", "ITId", lId, "ITRecordVersion", "1", "ITIssueDesc", lDesc));
		assertEquals("1|Mandatory parameter ITRecordVersion missing", lClient.cmd("DeleteIssueTracker", "ITId", lId));
		assertEquals("0|Deleted Successfully", lClient.cmd("DeleteIssueTracker", "ITId", lId, "ITRecordVersion", "2"));
		assertEquals("0||0~", lClient.cmd("ListIssueTrackers", "ITId", lId));
	}
}
