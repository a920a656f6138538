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
		assertTrue(lStranger.cmd("SaveUserInfo", "LoginKey", lKey, "UIContacts", "mail me").startsWith("0~"));
		assertEquals("1|Invalid Command", lClient.cmd("NoSuchCommand"));
	}
}
