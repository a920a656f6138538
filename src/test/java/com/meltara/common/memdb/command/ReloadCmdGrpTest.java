/*
 * Checks ReloadTable's replies in turn: with no login, logged in but with no TableName, and with
 * both, where it reports the reload message sent.
 */
package com.meltara.common.memdb.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltara.BackEnd;

import org.junit.jupiter.api.Test;

class ReloadCmdGrpTest {

	@Test
	void reloadTableNeedsALoginAndATableName() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		assertEquals("1|Not Logged in", lClient.cmd("ReloadTable", "TableName", "AppUser"));
		String lKey = lClient.login("admin", "Admin@123");
		assertEquals("1|Mandatory parameter missing.", lClient.cmd("ReloadTable", "LoginKey", lKey));
		assertEquals("0|Reload message sent on ActiveMQ successfully.|", lClient.cmd("ReloadTable", "LoginKey", lKey, "TableName", "AppUser"));
	}
}
