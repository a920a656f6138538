/*
 * Runs MultiThreadDataLoader with two worker threads and a setter that supplies SQL for
 * excellex_sessions and tallies each response code. Four inserts and an update succeed. A group of
 * two inserts, whose second id already exists, fails as a whole, so its first row is not kept
 * either. Afterwards the statuses, in id order, must read "UAAA", and the rows are deleted.
 */
package com.meltara.common.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltara.common.base.CommonDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MultiThreadDataLoaderTest {

	/** A caller's statements: rows of excellex_sessions, inserted by id and updated to status 'U'. */
	static class SessionRows implements IStatementSetter {
		/**
		 * A TreeMap counts how many times each response code was reported; merge adds 1 to the
		 * count for that code.
		 */
		final Map<Integer, Integer> responses = new TreeMap<Integer, Integer>();

		public String[] getStatement(Long pStatementType) {
			// Only the insert type gets the insert; every other type gets the update.
			return MultiThreadDataLoader.STATEMENTTYPE_INSERT.equals(pStatementType)
					? new String[] { "INSERT INTO excellex_sessions (id, status) VALUES (?, 'A')" }
					: new String[] { "UPDATE excellex_sessions SET status = 'U' WHERE id = ?" };
		}

		public void setStatementValues(PreparedStatement pStatement, Long pStatementType, Object pObject) throws SQLException {
			// Each object passed to addStatement is the id string, bound as the only parameter.
			pStatement.setString(1, (String) pObject);
		}

		public void setResponse(int pResponse) {
			responses.merge(pResponse, 1, Integer::sum);
		}

		public CommonDAO[] getDAO() {
			return null;
		}
	}

	@Test
	void workersWriteTheCallersStatementsAndAFailedGroupIsRolledBack() throws Exception {
		// The random prefix keeps this run's ids apart from any other rows in the table.
		String lPrefix = "dl-" + UUID.randomUUID() + "-";
		SessionRows lSetter = new SessionRows();
		MultiThreadDataLoader lLoader = new MultiThreadDataLoader(2, lSetter, false);
		lLoader.startThreads();
		Long lInsert = MultiThreadDataLoader.STATEMENTTYPE_INSERT;
		for (int i = 1; i <= 4; i++) lLoader.addStatement(lInsert, lPrefix + i, "k" + i);
		// The update carries key k1, the same as the insert of row 1, and the test expects it to
		// find that row and set its status to U.
		lLoader.addStatement(MultiThreadDataLoader.STATEMENTTYPE_UPDATE, lPrefix + 1, "k1");
		// The second id in this group is row 2's, already inserted, so both statements count as
		// failed and row 5 is never kept.
		lLoader.addStatement(new Long[] { lInsert, lInsert }, new Object[] { lPrefix + 5, lPrefix + 2 }, "k2");
		// Stopping and then waiting lets every queued statement finish before the results are
		// checked.
		lLoader.stopThreads();
		lLoader.waitForThreads();

		// Expected: 4 added, 1 updated and 2 failed, both of them from the group.
		assertEquals(Map.of(MultiThreadDataLoader.RESPONSE_ADDED, 4, MultiThreadDataLoader.RESPONSE_UPDATED, 1,
				MultiThreadDataLoader.RESPONSE_FAILED, 2), lSetter.responses);
		try (Connection lConnection = DBHelper.getInstance().getConnection();
				PreparedStatement lStatement = lConnection.prepareStatement("SELECT string_agg(status, '' ORDER BY id) FROM excellex_sessions WHERE id LIKE ?");
				PreparedStatement lDelete = lConnection.prepareStatement("DELETE FROM excellex_sessions WHERE id LIKE ?")) {
			lStatement.setString(1, lPrefix + "%");
			ResultSet lResultSet = lStatement.executeQuery();
			lResultSet.next();
			// Row 1 was updated to U, rows 2 to 4 keep A, and row 5 is absent.
			assertEquals("UAAA", lResultSet.getString(1));
			lDelete.setString(1, lPrefix + "%");
			// Deleting by prefix leaves the table as it was before the test.
			lDelete.executeUpdate();
		}
	}
}
