/*
 * Stores sessions in the excellex_sessions table and their attributes in
 * excellex_sessions_attributes, opening a fresh DBHelper connection for every call and building
 * each statement as one SQL string with text values passed through formatString. Attribute values
 * are Java-serialized through writeValueToStream and then Base64-encoded into the value column,
 * and getAttribute decodes and deserializes them again. The two reads throw IllegalStateException
 * on failure. The writes return the affected row count, or print the stack trace and return 0 on
 * any failure. Deleting a session only sets its status to "D", while deleting an attribute removes
 * its row.
 */
package com.meltara.common.http.session;

import com.meltara.common.utilities.DBHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

public class JdbcSessionPersistance implements ISessionPersistance {

	@Override
	public ExcellexSession getSession(String pSessionId) {
		// Only the first matching row is read, so the id is used as a lookup key; formatString
		// turns the id into the SQL literal compared against the column.
		String lSql = "select * from excellex_sessions where id = " + DBHelper.getInstance().formatString(pSessionId);
		// try-with-resources closes the result set, statement and connection in that order,
		// including on the early null return.
		try (Connection lConnection = DBHelper.getInstance().getConnection();
				Statement lStatement = lConnection.createStatement();
				ResultSet lResultSet = lStatement.executeQuery(lSql);) {
			ExcellexSession lSession = null;
			// 为空
			if (!lResultSet.next()) {
				// A missing row gives null, while any failure below throws, so null from this
				// method means only "no such session".
				return null;
			}
			// 不为空，读取
			lSession = new ExcellexSession();
			lSession.setId(lResultSet.getString("id"));
			lSession.setStatus(lResultSet.getString("status"));
			// getLong returns 0 for SQL NULL, so a NULL max_inactive or expiry loads as 0.
			lSession.setMaxInactive(lResultSet.getLong("max_inactive"));
			// Only the exact string "1" reads as true; "0", SQL NULL or any other value gives
			// false, matching the 1/0 flag that insertSession and updateSession write.
			lSession.setFixExpiry("1".equals(lResultSet.getString("fix_expiry")));
			lSession.setExpiry(lResultSet.getLong("expiry"));
			return lSession;
		} catch (Exception pException) {
			// Wraps connection, SQL and mapping errors alike into an unchecked exception that
			// carries the session id.
			throw new IllegalStateException("Failed to load session " + pSessionId, pException);
		}
	}

	@Override
	public int insertSession(ExcellexSession pSession) {
		try (Connection lConnection = DBHelper.getInstance().getConnection();
				Statement lStatement = lConnection.createStatement();) {
			// The column list order must match the order of the VALUES appended below; for
			// example, swapping fix_expiry and expiry here alone would put the expiry number into
			// the flag column.
			StringBuilder lSqlBuilder = new StringBuilder("INSERT INTO excellex_sessions(");
			lSqlBuilder.append("id");
			lSqlBuilder.append(",status");
			lSqlBuilder.append(",max_inactive");
			lSqlBuilder.append(",fix_expiry");
			lSqlBuilder.append(",expiry");
			lSqlBuilder.append(")");

			lSqlBuilder.append(" VALUES (");
			lSqlBuilder.append(DBHelper.getInstance().formatString(pSession.getId()));
			lSqlBuilder.append(",").append(DBHelper.getInstance().formatString(pSession.getStatus()));
			// Numeric fields are appended unquoted, while text fields go through formatString.
			lSqlBuilder.append(",").append(pSession.getMaxInactive());
			lSqlBuilder.append(",").append(pSession.isFixExpiry() ? "1" : "0");
			lSqlBuilder.append(",").append(pSession.getExpiry());
			lSqlBuilder.append(")");

			// Returns the row count reported by the driver, normally 1 for a single-row insert.
			return lStatement.executeUpdate(lSqlBuilder.toString());
		} catch (Exception pException) {
			// A failure is only printed, so the caller sees it solely as the 0 returned below.
			pException.printStackTrace();
		}
		return 0;
	}

	@Override
	public int deleteSession(ExcellexSession pSession) {
		try (Connection lConnection = DBHelper.getInstance().getConnection();
				Statement lStatement = lConnection.createStatement();) {
			// This is a status change rather than a DELETE: the row stays, getSession still loads
			// it with status "D", and its attribute rows are not touched.
			StringBuilder lSqlBuilder = new StringBuilder("UPDATE excellex_sessions");
			lSqlBuilder.append(" SET status = ").append(DBHelper.getInstance().formatString("D"));
			lSqlBuilder.append(" where id = ").append(DBHelper.getInstance().formatString(pSession.getId()));

			return lStatement.executeUpdate(lSqlBuilder.toString());
		} catch (Exception pException) {
			pException.printStackTrace();
		}
		return 0;
	}

	@Override
	public int updateSession(ExcellexSession pSession) {
		try (Connection lConnection = DBHelper.getInstance().getConnection();
				Statement lStatement = lConnection.createStatement();) {
			// Rewrites every column except id, which selects the row; an unknown id matches
			// nothing and returns 0, the same value returned on error.
			StringBuilder lSqlBuilder = new StringBuilder("UPDATE excellex_sessions");
			lSqlBuilder.append(" SET status = ").append(DBHelper.getInstance().formatString(pSession.getStatus()));
			lSqlBuilder.append(",").append("max_inactive = ").append(pSession.getMaxInactive());
			lSqlBuilder.append(",").append("fix_expiry = ").append(pSession.isFixExpiry() ? "1" : "0");
			lSqlBuilder.append(",").append("expiry =  ").append(pSession.getExpiry());
			lSqlBuilder.append(" where id = ").append(DBHelper.getInstance().formatString(pSession.getId()));

			return lStatement.executeUpdate(lSqlBuilder.toString());
		} catch (Exception pException) {
			pException.printStackTrace();
		}
		return 0;
	}

	@Override
	public ExcellexSessionAttribute getAttribute(String pSessionId, String pName) {
		// An attribute row is identified by the pair of session_id and name.
		String lSql = "select * from excellex_sessions_attributes where session_id = "
				+ DBHelper.getInstance().formatString(pSessionId) + " and name = "
				+ DBHelper.getInstance().formatString(pName);
		try (Connection lConnection = DBHelper.getInstance().getConnection();
				Statement lStatement = lConnection.createStatement();
				ResultSet lResultSet = lStatement.executeQuery(lSql);) {
			ExcellexSessionAttribute lAttribute = null;
			// 为空
			if (!lResultSet.next()) {
				return null;
			}
			// 不为空，读取
			lAttribute = new ExcellexSessionAttribute();
			lAttribute.setSessionId(lResultSet.getString("session_id"));
			lAttribute.setName(lResultSet.getString("name"));
			lAttribute.setMaxInactive(lResultSet.getLong("max_inactive"));
			lAttribute.setExpiry(lResultSet.getLong("expiry"));
			lAttribute.setFixExpiry("1".equals(lResultSet.getString("fix_expiry")));

			// The column holds Base64 text of a Java serialization stream; malformed text or a
			// NULL value throws out of decode and is wrapped by the outer catch as
			// IllegalStateException.
			String lData = lResultSet.getString("value");
			byte[] lBytes = Base64.getDecoder().decode(lData);
			try (ByteArrayInputStream bais = new ByteArrayInputStream(lBytes);
					ObjectInputStream iis = new ObjectInputStream(bais);) {
				// readObject rebuilds the stored object, which needs its class on the classpath or
				// ClassNotFoundException is raised.
				lAttribute.setValue(iis.readObject());
			} catch (IOException | ClassNotFoundException pReadException) {
				// An unreadable value is returned as null, so setAttribute overwrites the row and
				// removeAttribute deletes it.
				pReadException.printStackTrace();
			}
			return lAttribute;
		} catch (Exception pException) {
			// Reached for connection, SQL and decoding errors; read errors inside the inner try
			// were already handled there.
			throw new IllegalStateException("Failed to load session attribute " + pName, pException);
		}
	}

	@Override
	public int insertAttribute(ExcellexSessionAttribute pAttribute) {
		// The ObjectOutputStream writes its stream header into bos on construction, and
		// getAttribute's ObjectInputStream expects that header at the start of the decoded bytes.
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				Connection lConnection = DBHelper.getInstance().getConnection();
				Statement lStatement = lConnection.createStatement();) {
			pAttribute.writeValueToStream(oos);
			byte[] obs = bos.toByteArray();
			// Base64 turns the binary serialization into plain text so it can be written as a
			// quoted string literal through formatString.
			String lData = Base64.getEncoder().encodeToString(obs);

			StringBuilder lSqlBuilder = new StringBuilder("INSERT INTO excellex_sessions_attributes(");
			lSqlBuilder.append("session_id");
			lSqlBuilder.append(",name");
			lSqlBuilder.append(",max_inactive");
			lSqlBuilder.append(",expiry");
			lSqlBuilder.append(",fix_expiry");
			lSqlBuilder.append(",value");
			lSqlBuilder.append(")");

			lSqlBuilder.append(" VALUES (");
			lSqlBuilder.append(DBHelper.getInstance().formatString(pAttribute.getSessionId()));
			lSqlBuilder.append(",").append(DBHelper.getInstance().formatString(pAttribute.getName()));
			lSqlBuilder.append(",").append(pAttribute.getMaxInactive());
			lSqlBuilder.append(",").append(pAttribute.getExpiry());
			lSqlBuilder.append(",").append(pAttribute.isFixExpiry() ? "1" : "0");
			lSqlBuilder.append(",").append(DBHelper.getInstance().formatString(lData));
			lSqlBuilder.append(")");

			// Returns the driver's row count, normally 1.
			return lStatement.executeUpdate(lSqlBuilder.toString());
		} catch (Exception pException) {
			pException.printStackTrace();
		}
		return 0;
	}

	@Override
	public int deleteAttribute(ExcellexSessionAttribute pAttribute) {
		try (Connection lConnection = DBHelper.getInstance().getConnection();
				Statement lStatement = lConnection.createStatement();) {
			// Unlike deleteSession, this removes the row; a pair that does not exist deletes
			// nothing and returns 0.
			StringBuilder lSqlBuilder = new StringBuilder("DELETE FROM excellex_sessions_attributes ");
			lSqlBuilder.append(" where session_id = ")
					.append(DBHelper.getInstance().formatString(pAttribute.getSessionId()));
			lSqlBuilder.append(" and name = ").append(DBHelper.getInstance().formatString(pAttribute.getName()));

			return lStatement.executeUpdate(lSqlBuilder.toString());
		} catch (Exception pException) {
			pException.printStackTrace();
		}
		return 0;
	}

	@Override
	public int updateAttribute(ExcellexSessionAttribute pAttribute) {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				Connection lConnection = DBHelper.getInstance().getConnection();
				Statement lStatement = lConnection.createStatement();) {
			pAttribute.writeValueToStream(oos);
			byte[] obs = bos.toByteArray();
			String lData = Base64.getEncoder().encodeToString(obs);

			// session_id and name stay fixed as the row key, and the other four columns, including
			// the re-serialized value, are overwritten.
			StringBuilder lSqlBuilder = new StringBuilder("UPDATE excellex_sessions_attributes");
			lSqlBuilder.append(" SET max_inactive = ").append(pAttribute.getMaxInactive());
			lSqlBuilder.append(",").append("expiry =  ").append(pAttribute.getExpiry());
			lSqlBuilder.append(",").append("fix_expiry = ").append(pAttribute.isFixExpiry() ? "1" : "0");
			lSqlBuilder.append(",").append("value = ").append(DBHelper.getInstance().formatString(lData));
			lSqlBuilder.append(" where session_id = ")
					.append(DBHelper.getInstance().formatString(pAttribute.getSessionId()));
			lSqlBuilder.append(" and name = ").append(DBHelper.getInstance().formatString(pAttribute.getName()));

			// A missing attribute row yields 0 and nothing is inserted.
			return lStatement.executeUpdate(lSqlBuilder.toString());
		} catch (Exception pException) {
			pException.printStackTrace();
		}
		return 0;
	}

}
