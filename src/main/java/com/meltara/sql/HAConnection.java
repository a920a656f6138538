/*
 * Wraps a JDBC Connection obtained through HADriver and, when a driver error message shows the
 * link was lost, reconnects through the same driver and URL. Most Connection methods pass straight
 * to the wrapped connection. The statement and call factory methods add a reconnect step before
 * the call and a single retry after a failure, and return HAStatement, HAPreparedStatement or
 * HACallableStatement wrappers that receive this connection. Two pieces of state are shared: the
 * stale flag, set by checkDisconnected and cleared by recreate, and the cached auto-commit mode,
 * which recreate applies to each new connection and which decides whether a failure triggers an
 * immediate reconnect.
 */
package com.meltara.sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/*
 * Automatically reconnects to database if the connection is lost.
 */
public class HAConnection implements Connection {
	/**
	 * The live driver connection; recreate swaps in a new one, so a caller that kept the result of
	 * getOrigConnection can still hold the old one.
	 */
	private Connection origConnection;
	private HADriver haDriver;
	private String url;
	/**
	 * Last known auto-commit mode, read in the constructor and updated by setAutoCommit; recreate
	 * reapplies it, getAutoCommit returns it when the driver call fails, and the factory methods
	 * reconnect right after a failure only when it is true.
	 */
	private boolean autoCommit;
	/**
	 * Set once a lost connection is detected or a reconnect fails; each factory method checks it
	 * first and reconnects before doing anything else.
	 */
	private boolean stale;

	public HAConnection(HADriver pDriver, String pUrl, Connection pConnection) {
		haDriver = pDriver;
		url = pUrl;
		origConnection = pConnection;
		autoCommit = false;
		stale = false;
		// If the driver cannot report auto-commit, the cached value stays false, so factory
		// methods will not reconnect straight after a mid-call failure until setAutoCommit(true)
		// is called.
		try {
			autoCommit = origConnection.getAutoCommit();
		} catch (SQLException e) {}
	}

	public Connection getOrigConnection() {
		return origConnection;
	}

	public HADriver getHaDriver() {
		return haDriver;
	}

	public String getUrl() {
		return url;
	}

	public boolean isStale() {
		return stale;
	}

	/**
	 * Marks the connection as stale if the exception indicates a lost connection.
	 * @return whether the connection is stale
	 */
	public boolean checkDisconnected(SQLException pSQLException) {
		// A null exception or null message leaves the flag as it was, so the result can still be
		// true from an earlier detection.
		if(pSQLException==null) return stale;
		if(pSQLException.getMessage()==null) return stale;
		// Detection is a case-sensitive substring match on the message; any other failure, such as
		// a timeout, leaves stale unchanged. E.g. "I/O error: Connection reset by peer" sets stale
		// and returns true.
		if(pSQLException.getMessage().indexOf("Connection reset by peer")>=0 || pSQLException.getMessage().indexOf("Connection object is closed")>=0) {
			System.out.println(pSQLException.getMessage());
			stale = true;
		}
		return stale;
	}


	/**
	 * Recreate the connection
	 */
	public void recreate() {
		try {
			// Asks the driver for a fresh wrapper using the stored URL and empty Properties;
			// HADriver.connect reads user and password from the URL itself. Only the inner
			// connection is kept and the new wrapper is dropped.
			HAConnection lHAConnection = (HAConnection)haDriver.connect(url, new Properties());
			// connect returns null for a URL without the expected prefix, which keeps the current
			// connection and leaves it stale.
			if(lHAConnection==null || lHAConnection.getOrigConnection()==null) {
				stale = true;
			} else {
				origConnection = lHAConnection.getOrigConnection();
				// Only auto-commit is carried over; isolation, catalog, read-only and other
				// settings on the old connection are not reapplied to the new one.
				origConnection.setAutoCommit(autoCommit);
				stale = false;				
			}
		} catch (SQLException lSQLException) {
			// A failed connect or setAutoCommit is not passed on; stale stays true so the next
			// factory call tries again.
			stale = true;
		}
	}

	/* Standard Connection handlers */
	@Override
	public void clearWarnings() throws SQLException {
		origConnection.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		// A close failure that looks like a lost connection is printed and dropped, so closing
		// after a disconnect does not throw; other close errors propagate.
		try {
			origConnection.close();
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) {
				throw lSQLException;
			} else { 
				System.out.println("Ignoring connection.close error due to stale connection.");
			}
		}
	}

	@Override
	public void commit() throws SQLException {
		origConnection.commit();
	}

	@Override
	public Array createArrayOf(String pTypeName, Object[] pElements) throws SQLException {
		return origConnection.createArrayOf(pTypeName, pElements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return origConnection.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return origConnection.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return origConnection.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return origConnection.createSQLXML();
	}

	@Override
	public Struct createStruct(String pTypeName, Object[] pAttributes) throws SQLException {
		return origConnection.createStruct(pTypeName, pAttributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		// Falls back to the cached mode when the driver cannot answer, e.g. after the link
		// dropped.
		try {
			return origConnection.getAutoCommit();
		} catch(SQLException lSQLException) {
			return autoCommit;
		}
	}

	@Override
	public String getCatalog() throws SQLException {
		return origConnection.getCatalog();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return origConnection.getClientInfo();
	}

	@Override
	public String getClientInfo(String pName) throws SQLException {
		return origConnection.getClientInfo(pName);
	}

	@Override
	public int getHoldability() throws SQLException {
		return origConnection.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return origConnection.getMetaData();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return origConnection.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return origConnection.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return origConnection.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return origConnection.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return origConnection.isReadOnly();
	}

	@Override
	public boolean isValid(int pTimeout) throws SQLException {
		return origConnection.isValid(pTimeout);
	}

	@Override
	public String nativeSQL(String pSql) throws SQLException {
		return origConnection.nativeSQL(pSql);
	}

	@Override
	public void releaseSavepoint(Savepoint pSavepoint) throws SQLException {
		origConnection.releaseSavepoint(pSavepoint);
	}

	@Override
	public void rollback() throws SQLException {
		origConnection.rollback();
	}

	@Override
	public void rollback(Savepoint pSavepoint) throws SQLException {
		origConnection.rollback(pSavepoint);
	}

	@Override
	public void setAutoCommit(boolean pAutoCommit) throws SQLException {
		// Cached before the driver call, so a later recreate applies the requested mode even if
		// this call fails on a lost connection.
		autoCommit = pAutoCommit;
		origConnection.setAutoCommit(pAutoCommit);
	}

	@Override
	public void setCatalog(String pCatalog) throws SQLException {
		origConnection.setCatalog(pCatalog);
	}

	@Override
	public void setClientInfo(Properties pProperties) throws SQLClientInfoException {
		origConnection.setClientInfo(pProperties);
	}

	@Override
	public void setClientInfo(String pName, String pValue) throws SQLClientInfoException {
		origConnection.setClientInfo(pName, pValue);
	}

	@Override
	public void setHoldability(int pHoldability) throws SQLException {
		origConnection.setHoldability(pHoldability);
	}

	@Override
	public void setReadOnly(boolean pReadOnly) throws SQLException {
		origConnection.setReadOnly(pReadOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return origConnection.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String pName) throws SQLException {
		return origConnection.setSavepoint(pName);
	}

	@Override
	public void setTransactionIsolation(int pLevel) throws SQLException {
		origConnection.setTransactionIsolation(pLevel);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> pMap) throws SQLException {
		origConnection.setTypeMap(pMap);
	}

	@Override
	public boolean isWrapperFor(Class<?> pIface) throws SQLException {
		return origConnection.isWrapperFor(pIface);
	}

	@Override
	public <T> T unwrap(Class<T> pIface) throws SQLException {
		return origConnection.unwrap(pIface);
	}

	/*
	 * Intercepted calls
	 */

	@Override
	public Statement createStatement() throws SQLException {
		// Reconnects first when an earlier call left the connection stale, whatever the
		// auto-commit mode.
		if(stale) recreate();
		Statement lStatement = null;
		try {
			lStatement = this.origConnection.createStatement();
			// The wrapper gets this connection along with the driver statement.
			return new HAStatement(this, lStatement);
		} catch(SQLException lSQLException) {
			// Errors that do not look like a lost connection are rethrown unchanged.
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			// With auto-commit off, a new connection would lack the open transaction's uncommitted
			// work, so no reconnect happens here. The error goes to the caller and stale stays
			// true, which makes the next factory call reconnect at its start.
			if(autoCommit) recreate();
			// stale is false here only after a successful recreate. E.g. auto-commit on,
			// "Connection reset by peer": stale becomes true, recreate clears it, and one retry
			// runs. An error from the retry is not caught.
			if(!stale) {
				lStatement = this.origConnection.createStatement();
				return new HAStatement(this, lStatement);
			} else {
				throw lSQLException;
			}
		}	
	}

	
	/**
	 * Same reconnect and single-retry sequence as createStatement(), with the result-set type and
	 * concurrency also passed to the wrapper.
	 */
	@Override
	public Statement createStatement(int pResultSetType, int pResultSetConcurrency) throws SQLException {
		if(stale) recreate();
		Statement lStatement = null;
		try {
			lStatement = this.origConnection.createStatement(pResultSetType, pResultSetConcurrency);
			return new HAStatement(this, lStatement, pResultSetType, pResultSetConcurrency);
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			if(autoCommit) recreate();
			if(!stale) {
				lStatement = this.origConnection.createStatement(pResultSetType, pResultSetConcurrency);
				return new HAStatement(this, lStatement, pResultSetType, pResultSetConcurrency);
			} else {
				throw lSQLException;
			}
		}	
	}


	/**
	 * Same sequence again, adding holdability to both the driver call and the wrapper.
	 */
	@Override
	public Statement createStatement(int pResultSetType, int pResultSetConcurrency, int pResultSetHoldability) throws SQLException {
		if(stale) recreate();
		Statement lStatement = null;
		try {
			lStatement = this.origConnection.createStatement(pResultSetType, pResultSetConcurrency, pResultSetHoldability);
			return new HAStatement(this, lStatement, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			if(autoCommit) recreate();
			if(!stale) {
				lStatement = this.origConnection.createStatement(pResultSetType, pResultSetConcurrency, pResultSetHoldability);
				return new HAStatement(this, lStatement, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
			} else {
				throw lSQLException;
			}
		}	
	}


	/**
	 * Same reconnect and single-retry sequence; the SQL text is handed to HACallableStatement and,
	 * after a reconnect, prepared again on the new connection.
	 */
	@Override
	public CallableStatement prepareCall(String pSql) throws SQLException {
		if(stale) recreate();
		CallableStatement lCallableStatement = null;
		try {
			lCallableStatement = this.origConnection.prepareCall(pSql);
			return new HACallableStatement(this, lCallableStatement, pSql);
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			if(autoCommit) recreate();
			if(!stale) {
				lCallableStatement = this.origConnection.prepareCall(pSql);
				return new HACallableStatement(this, lCallableStatement, pSql);
			} else {
				throw lSQLException;
			}
		}
	}


	/**
	 * As prepareCall(String), with result-set type and concurrency forwarded to both the driver
	 * and the wrapper.
	 */
	@Override
	public CallableStatement prepareCall(String pSql, int pResultSetType, int pResultSetConcurrency) throws SQLException {
		if(stale) recreate();
		CallableStatement lCallableStatement = null;
		try {
			lCallableStatement = this.origConnection.prepareCall(pSql, pResultSetType, pResultSetConcurrency);
			return new HACallableStatement(this, lCallableStatement, pSql, pResultSetType, pResultSetConcurrency);
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			if(autoCommit) recreate();
			if(!stale) {
				lCallableStatement = this.origConnection.prepareCall(pSql, pResultSetType, pResultSetConcurrency);
				return new HACallableStatement(this, lCallableStatement, pSql, pResultSetType, pResultSetConcurrency);
			} else {
				throw lSQLException;
			}
		}
	}


	/**
	 * As prepareCall(String), also forwarding holdability.
	 */
	@Override
	public CallableStatement prepareCall(String pSql, int pResultSetType, int pResultSetConcurrency, int pResultSetHoldability) throws SQLException {
		if(stale) recreate();
		CallableStatement lCallableStatement = null;
		try {
			lCallableStatement = this.origConnection.prepareCall(pSql, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
			return new HACallableStatement(this, lCallableStatement, pSql, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			if(autoCommit) recreate();
			if(!stale) {
				lCallableStatement = this.origConnection.prepareCall(pSql, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
				return new HACallableStatement(this, lCallableStatement, pSql, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
			} else {
				throw lSQLException;
			}
		}
	}


	/**
	 * Same reconnect and single-retry sequence, preparing the SQL again on the new connection when
	 * a retry happens.
	 */
	@Override
	public PreparedStatement prepareStatement(String pSql) throws SQLException {
		if(stale) recreate();
		PreparedStatement lPreparedStatement = null;
		try {
			lPreparedStatement = this.origConnection.prepareStatement(pSql);
			return new HAPreparedStatement(this, lPreparedStatement, pSql);
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			if(autoCommit) recreate();
			if(!stale) {
				lPreparedStatement = this.origConnection.prepareStatement(pSql);
				return new HAPreparedStatement(this, lPreparedStatement, pSql);
			} else {
				throw lSQLException;
			}
		}
	}

	@Override
	public PreparedStatement prepareStatement(String pSql, int pAutoGeneratedKeys) throws SQLException {
		if(stale) recreate();
		PreparedStatement lPreparedStatement = null;
		try {
			lPreparedStatement = this.origConnection.prepareStatement(pSql, pAutoGeneratedKeys);
			return new HAPreparedStatement(this, lPreparedStatement, pSql, pAutoGeneratedKeys);
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			if(autoCommit) recreate();
			if(!stale) {
				lPreparedStatement = this.origConnection.prepareStatement(pSql, pAutoGeneratedKeys);
				return new HAPreparedStatement(this, lPreparedStatement, pSql, pAutoGeneratedKeys);
			} else {
				throw lSQLException;
			}
		}
	}

	/**
	 * As prepareStatement(String), with the column index array passed as given on both attempts.
	 */
	@Override
	public PreparedStatement prepareStatement(String pSql, int[] pColumnIndexes) throws SQLException {
		if(stale) recreate();
		PreparedStatement lPreparedStatement = null;
		try {
			lPreparedStatement = this.origConnection.prepareStatement(pSql, pColumnIndexes);
			return new HAPreparedStatement(this, lPreparedStatement, pSql, pColumnIndexes);
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			if(autoCommit) recreate();
			if(!stale) {
				lPreparedStatement = this.origConnection.prepareStatement(pSql, pColumnIndexes);
				return new HAPreparedStatement(this, lPreparedStatement, pSql, pColumnIndexes);
			} else {
				throw lSQLException;
			}
		}
	}

	/**
	 * As prepareStatement(String), with the column name array passed as given on both attempts.
	 */
	@Override
	public PreparedStatement prepareStatement(String pSql, String[] pColumnNames) throws SQLException {
		if(stale) recreate();
		PreparedStatement lPreparedStatement = null;
		try {
			lPreparedStatement = this.origConnection.prepareStatement(pSql, pColumnNames);
			return new HAPreparedStatement(this, lPreparedStatement, pSql, pColumnNames);
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			if(autoCommit) recreate();
			if(!stale) {
				lPreparedStatement = this.origConnection.prepareStatement(pSql, pColumnNames);
				return new HAPreparedStatement(this, lPreparedStatement, pSql, pColumnNames);
			} else {
				throw lSQLException;
			}
		}
	}

	/**
	 * As prepareStatement(String), forwarding result-set type and concurrency.
	 */
	@Override
	public PreparedStatement prepareStatement(String pSql, int pResultSetType, int pResultSetConcurrency) throws SQLException {
		if(stale) recreate();
		PreparedStatement lPreparedStatement = null;
		try {
			lPreparedStatement = this.origConnection.prepareStatement(pSql, pResultSetType, pResultSetConcurrency);
			return new HAPreparedStatement(this, lPreparedStatement, pSql, pResultSetType, pResultSetConcurrency);
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			if(autoCommit) recreate();
			if(!stale) {
				lPreparedStatement = this.origConnection.prepareStatement(pSql, pResultSetType, pResultSetConcurrency);
				return new HAPreparedStatement(this, lPreparedStatement, pSql, pResultSetType, pResultSetConcurrency);
			} else {
				throw lSQLException;
			}
		}
	}

	/**
	 * As prepareStatement(String), forwarding result-set type, concurrency and holdability.
	 */
	@Override
	public PreparedStatement prepareStatement(String pSql, int pResultSetType, int pResultSetConcurrency, int pResultSetHoldability) throws SQLException {
		if(stale) recreate();
		PreparedStatement lPreparedStatement = null;
		try {
			lPreparedStatement = this.origConnection.prepareStatement(pSql, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
			return new HAPreparedStatement(this, lPreparedStatement, pSql, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
		} catch(SQLException lSQLException) {
			if(!checkDisconnected(lSQLException)) throw lSQLException;
			if(autoCommit) recreate();
			if(!stale) {
				lPreparedStatement = this.origConnection.prepareStatement(pSql, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
				return new HAPreparedStatement(this, lPreparedStatement, pSql, pResultSetType, pResultSetConcurrency, pResultSetHoldability);
			} else {
				throw lSQLException;
			}
		}
	}


	@Override
	public void setSchema(String pSchema) throws SQLException {
	}

	@Override
	public String getSchema() throws SQLException {
		return null;
	}

	@Override
	public void abort(Executor pExecutor) throws SQLException {
	}

	@Override
	public void setNetworkTimeout(Executor pExecutor, int pMilliseconds) throws SQLException {
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

}
