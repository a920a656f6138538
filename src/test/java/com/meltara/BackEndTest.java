/*
 * Runs ControllerServlet commands against the shared back end. One test checks that a
 * login-required command fails without a LoginKey and works with a key from another client's
 * login. The other repeats commands more often than the connection pool holds.
 */
package com.meltara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BackEndTest {

	@Test
	void adminLogsInAndLoginRequiredCommandsNeedTheKey() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		BackEnd.Client lStranger = BackEnd.client();
		assertTrue(lStranger.cmd("SaveUserInfo", "UIContacts", "x").startsWith("1|"));

		String lKey = lClient.login("admin", "Admin@123");
		// The stranger has no login session of its own, so the key alone carries the login here.
		assertTrue(lStranger.cmd("SaveUserInfo", "LoginKey", lKey, "UIContacts", "mail me").startsWith("0~"));
		assertEquals("1|Invalid Command", lClient.cmd("NoSuchCommand"));
	}

	@Test
	void commandsGiveBackTheirDatabaseConnections() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		String lKey = lClient.login("admin", "Admin@123");
		// more calls of each than the pool holds (MaxActive=20); save and delete fail on missing parameters
		for (int i = 0; i < 25; i++) {
			assertTrue(lClient.cmd("ListRoles").startsWith("0|"));
			lClient.cmd("GetRoleActionMapping", "RAMRMId", "1");
			assertEquals("0|Reloaded Successfully", lClient.cmd("ReloadRegistryEntryValues", "LoginKey", lKey));
			assertTrue(lClient.cmd("SaveRegistryEntryValues", "LoginKey", lKey).startsWith("1|"));
			assertTrue(lClient.cmd("DeleteRegistryEntryValues", "LoginKey", lKey).startsWith("1|"));
		}
		// Logging in again after 25 rounds still needs a connection, so it shows the loop did not
		// drain the pool.
		lClient.login("admin", "Admin@123");
	}
}
