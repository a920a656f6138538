/*
 * Checks that GetServerInfo, sent through the back-end test client, replies with one fixed
 * status-and-text string.
 */
package com.meltara.common.other.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltara.BackEnd;

import org.junit.jupiter.api.Test;

class DummyCmdGroupTest {

	@Test
	void commandAnswersWithItsTextFile() throws Exception {
		assertEquals("0|Meltara back end|", BackEnd.client().cmd("GetServerInfo"));
	}
}
