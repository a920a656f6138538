/*
 * Wraps a JDBC Statement so that work can continue after a dropped connection. Each execute method
 * runs the call on the wrapped driver statement. When the owning HAConnection judges the
 * SQLException to be a disconnect, the wrapper is marked stale, the driver statement is rebuilt
 * through that connection and the call is retried once. The stale flag is the shared state:
 * checkDisconnected sets it, recreate clears it on success, and every execute method checks it
 * first, so a statement left stale by an earlier failure is rebuilt before use. Batched SQL is
 * copied locally so a rebuilt statement can be refilled before executeBatch runs, and all other
 * Statement methods forward to the current wrapped statement.
 */
package com.meltara.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class HAStatement implements Statement {
    /**
     * Owner of this wrapper: it decides whether an exception is a disconnect, it supplies
     * replacement statements, and getConnection returns it.
     */
    private HAConnection  haConnection;

    /**
     * Current driver statement that every call forwards to. recreate replaces it, so a reference
     * taken from getOrigStatement before a rebuild still points at the old statement.
     */
    private Statement     origStatement;

    //0 - Default
    //1 - Two Parameters
    //2 - Three Parameters
    private int           constructor;
    /**
     * Becomes true once the HA connection has judged a failure to be a disconnect, or after a
     * rebuild that failed. While it is true, the next execute call rebuilds first.
     */
    private boolean       stale;

    /**
     * Copy of the SQL passed to addBatch since the last clearBatch or executeBatch, in the order
     * added. It is needed because a rebuilt driver statement starts without the old statement's
     * batch.
     */
    private List<String>  batchSql = new ArrayList<String>();

    /**
     * Used for a plain createStatement; recreate later repeats the no-argument form.
     */
    public HAStatement(HAConnection pHAConnection, Statement pStatement) {
        this.haConnection = pHAConnection;
        this.origStatement = pStatement;
        this.constructor = 0;
        this.stale = false;
    }

    /**
     * The type and concurrency arguments are not stored; recreate reads them back from the wrapped
     * statement when it rebuilds.
     */
    public HAStatement(HAConnection pHAConnection, Statement pStatement, int pResultSetType, int pResultSetConcurrency) {
        this.haConnection = pHAConnection;
        this.origStatement = pStatement;
        this.constructor = 1;
        this.stale = false;
    }

    /**
     * Adds holdability to the form above; only the value 2 in constructor records which
     * createStatement overload recreate repeats.
     */
    public HAStatement(HAConnection pHAConnection, Statement pStatement, int pResultSetType, int pResultSetConcurrency,
                       int pResultSetHoldability) {
        this.haConnection = pHAConnection;
        this.origStatement = pStatement;
        this.constructor = 2;
        this.stale = false;
    }

    public HAConnection getHaConnection() {
        return haConnection;
    }

    /**
     * recreate calls this on the freshly created carrier statement to take over its driver
     * statement.
     */
    public Statement getOrigStatement() {
        return origStatement;
    }

    /**
     * Hands the disconnect judgement to the HA connection and overwrites stale with the answer, so
     * an error that is not a disconnect also sets stale to false.
     */
    public boolean checkDisconnected(SQLException pSQLException) {
        //If HAConnection is stale then statement is stale
        this.stale = this.haConnection.checkDisconnected(pSQLException);
        return this.stale;
    }

    public boolean isStale() {
        return stale;
    }

    // Rebuilds the wrapped statement through the HA connection with the same creation arguments
    public void recreate() {
        try {
            // The new HAStatement is only a carrier: its driver statement is taken over below and
            // the carrier itself is dropped. The casts need the HA connection to return
            // HAStatement; any other type would raise ClassCastException, which the catch below
            // does not handle.
            HAStatement lHAStatement = null;
            if (this.constructor == 0) {
                lHAStatement = (HAStatement)haConnection.createStatement();
            } else if (this.constructor == 1) {
                // Type and concurrency are read from the old wrapped statement; if it can no
                // longer answer, the SQLException reaches the catch and the statement is marked
                // stale.
                lHAStatement = (HAStatement)haConnection.createStatement(this.origStatement.getResultSetType(),
                                                                         this.origStatement.getResultSetConcurrency());
            } else if (this.constructor == 2) {
                lHAStatement =
                        (HAStatement)haConnection.createStatement(this.origStatement.getResultSetType(),
                                                                  this.origStatement.getResultSetConcurrency(),
                                                                  this.origStatement.getResultSetHoldability());
            }
            // A null carrier (constructor outside 0 to 2) or a carrier without a driver statement
            // counts as a failed rebuild, and the old statement stays in place.
            if (lHAStatement != null && lHAStatement.getOrigStatement() != null) {
                this.origStatement = lHAStatement.getOrigStatement();
                this.stale = false;
            } else {
                this.stale = true;
            }
        } catch (SQLException lSQLException) {
            // A failed rebuild is not thrown; callers learn of it only through stale.
            this.stale = true;
        }
    }

    /**
     * The settings below are held by the wrapped statement only. They are not carried over when
     * recreate swaps it. Batched SQL is also kept here so the executeBatch retry can add it again.
     */
    public void addBatch(String sql) throws SQLException {
        this.origStatement.addBatch(sql);
        this.batchSql.add(sql);
    }

    private void recreateWithBatch() throws SQLException {
        // Replays the saved SQL in its original order, and only when the rebuild worked. For
        // example, after addBatch("A") and addBatch("B") the new statement receives A then B. On a
        // failed rebuild nothing is added and stale stays true.
        recreate();
        if (!stale)
            for (String lSql : this.batchSql)
                this.origStatement.addBatch(lSql);
    }

    public void cancel() throws SQLException {
        this.origStatement.cancel();
    }

    public void clearBatch() throws SQLException {
        this.origStatement.clearBatch();
        // The local copy is cleared along with the driver batch, so a later replay does not resend
        // statements the caller discarded.
        this.batchSql.clear();
    }

    public void clearWarnings() throws SQLException {
        this.origStatement.clearWarnings();
    }

    public void close() throws SQLException {
        this.origStatement.close();
    }

    public Connection getConnection() throws SQLException {
        // Returns the HA wrapper rather than the driver connection, so code reaching the
        // connection through this statement stays on the HA path.
        return this.haConnection;
    }

    public int getFetchDirection() throws SQLException {
        return this.origStatement.getFetchDirection();
    }

    public int getFetchSize() throws SQLException {
        return this.origStatement.getFetchSize();
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        return this.origStatement.getGeneratedKeys();
    }

    public int getMaxFieldSize() throws SQLException {
        return this.origStatement.getMaxFieldSize();
    }

    public int getMaxRows() throws SQLException {
        return this.origStatement.getMaxRows();
    }

    public boolean getMoreResults() throws SQLException {
        return this.origStatement.getMoreResults();
    }

    public boolean getMoreResults(int current) throws SQLException {
        return this.origStatement.getMoreResults(current);
    }

    public int getQueryTimeout() throws SQLException {
        return this.origStatement.getQueryTimeout();
    }

    public ResultSet getResultSet() throws SQLException {
        return this.origStatement.getResultSet();
    }

    public int getResultSetConcurrency() throws SQLException {
        return this.origStatement.getResultSetConcurrency();
    }

    public int getResultSetHoldability() throws SQLException {
        return this.origStatement.getResultSetHoldability();
    }

    public int getResultSetType() throws SQLException {
        return this.origStatement.getResultSetType();
    }

    public int getUpdateCount() throws SQLException {
        return this.origStatement.getUpdateCount();
    }

    public SQLWarning getWarnings() throws SQLException {
        return this.origStatement.getWarnings();
    }

    public boolean isClosed() throws SQLException {
        return this.origStatement.isClosed();
    }

    public boolean isPoolable() throws SQLException {
        return this.origStatement.isPoolable();
    }

    public void setCursorName(String name) throws SQLException {
        this.origStatement.setCursorName(name);
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        this.origStatement.setEscapeProcessing(enable);
    }

    public void setFetchDirection(int direction) throws SQLException {
        this.origStatement.setFetchDirection(direction);
    }

    public void setFetchSize(int rows) throws SQLException {
        this.origStatement.setFetchSize(rows);
    }

    public void setMaxFieldSize(int max) throws SQLException {
        this.origStatement.setMaxFieldSize(max);
    }

    public void setMaxRows(int max) throws SQLException {
        this.origStatement.setMaxRows(max);
    }

    public void setPoolable(boolean poolable) throws SQLException {
        this.origStatement.setPoolable(poolable);
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        this.origStatement.setQueryTimeout(seconds);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return this.origStatement.isWrapperFor(iface);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Wrapper queries go straight to the driver statement, so they describe it and not this
        // class.
        return this.origStatement.unwrap(iface);
    }

    public boolean execute(String sql) throws SQLException {
        // A statement left stale by an earlier disconnect is rebuilt before the first attempt.
        if (stale)
            recreate();
        try {
            return this.origStatement.execute(sql);
        } catch (SQLException lSQLException) {
            // Only a disconnect, as judged by the HA connection, leads to a retry; any other error
            // is rethrown unchanged.
            if (checkDisconnected(lSQLException)) {
                try {
                    // Rebuild and retry happen only in auto-commit mode. With manual commit,
                    // checkDisconnected has already set stale to true, nothing is rebuilt and the
                    // original exception is thrown; the next call then rebuilds at its start.
                    if (this.haConnection.getAutoCommit())
                        recreate();
                    // The retry runs once. If it fails too, that second exception is thrown
                    // without another disconnect check, and stale stays false.
                    if (!stale)
                        return this.origStatement.execute(sql);
                    else
                        throw lSQLException;
                } catch (SQLException lSQLException1) {
                    // This catch also receives the original exception thrown just above and any
                    // failure of getAutoCommit, and passes each on as it is.
                    throw lSQLException1;
                }
            } else {
                throw lSQLException;
            }
        }
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        // Same stale check, single retry and auto-commit rule as execute(String), with the key
        // flag passed to both attempts.
        if (stale)
            recreate();

        try {
            return this.origStatement.execute(sql, autoGeneratedKeys);
        } catch (SQLException lSQLException) {
            if (checkDisconnected(lSQLException)) {
                try {
                    if (this.haConnection.getAutoCommit())
                        recreate();
                    if (!stale)
                        return this.origStatement.execute(sql, autoGeneratedKeys);
                    else
                        throw lSQLException;
                } catch (SQLException lSQLException1) {
                    throw lSQLException1;
                }
            } else {
                throw lSQLException;
            }
        }
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        // Same pattern as execute(String), with the column indexes passed to both attempts.
        if (stale)
            recreate();

        try {
            return this.origStatement.execute(sql, columnIndexes);
        } catch (SQLException lSQLException) {
            if (checkDisconnected(lSQLException)) {
                try {
                    if (this.haConnection.getAutoCommit())
                        recreate();
                    if (!stale)
                        return this.origStatement.execute(sql, columnIndexes);
                    else
                        throw lSQLException;
                } catch (SQLException lSQLException1) {
                    throw lSQLException1;
                }
            } else {
                throw lSQLException;
            }
        }
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        // Same pattern as execute(String), with the column names passed to both attempts.
        if (stale)
            recreate();
        try {
            return this.origStatement.execute(sql, columnNames);
        } catch (SQLException lSQLException) {
            if (checkDisconnected(lSQLException)) {
                try {
                    if (this.haConnection.getAutoCommit())
                        recreate();
                    if (!stale)
                        return this.origStatement.execute(sql, columnNames);
                    else
                        throw lSQLException;
                } catch (SQLException lSQLException1) {
                    throw lSQLException1;
                }
            } else {
                throw lSQLException;
            }
        }
    }

    public int[] executeBatch() throws SQLException {
        // Rebuilds with the saved SQL rather than a plain recreate, so the new statement holds the
        // pending batch before it runs.
        if (stale)
            recreateWithBatch();

        try {
            return this.origStatement.executeBatch();
        } catch (SQLException lSQLException) {
            if (checkDisconnected(lSQLException)) {
                try {
                    if (this.haConnection.getAutoCommit())
                        recreateWithBatch();
                    if (!stale)
                        return this.origStatement.executeBatch();
                    else
                        throw lSQLException;
                } catch (SQLException lSQLException1) {
                    throw lSQLException1;
                }
            } else {
                throw lSQLException;
            }
        } finally {
            // Runs on every exit, success or exception, so the saved copy never outlives one
            // executeBatch. A batch added before a failed executeBatch is therefore not replayed
            // by any later rebuild.
            this.batchSql.clear();
        }
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        // Same stale check, single retry and auto-commit rule as execute(String); after a rebuild
        // the result set comes from the new driver statement.
        if (stale)
            recreate();

        try {
            return this.origStatement.executeQuery(sql);
        } catch (SQLException lSQLException) {
            if (checkDisconnected(lSQLException)) {
                try {
                    if (this.haConnection.getAutoCommit())
                        recreate();
                    if (!stale)
                        return this.origStatement.executeQuery(sql);
                    else
                        throw lSQLException;
                } catch (SQLException lSQLException1) {
                    throw lSQLException1;
                }
            } else {
                throw lSQLException;
            }
        }
    }

    public int executeUpdate(String sql) throws SQLException {
        // Same pattern as execute(String), returning the update count of whichever attempt
        // succeeded.
        if (stale)
            recreate();

        try {
            return this.origStatement.executeUpdate(sql);
        } catch (SQLException lSQLException) {
            if (checkDisconnected(lSQLException)) {
                try {
                    if (this.haConnection.getAutoCommit())
                        recreate();
                    if (!stale)
                        return this.origStatement.executeUpdate(sql);
                    else
                        throw lSQLException;
                } catch (SQLException lSQLException1) {
                    throw lSQLException1;
                }
            } else {
                throw lSQLException;
            }
        }
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        // Same pattern, with the key flag passed to both attempts.
        if (stale)
            recreate();

        try {
            return this.origStatement.executeUpdate(sql, autoGeneratedKeys);
        } catch (SQLException lSQLException) {
            if (checkDisconnected(lSQLException)) {
                try {
                    if (this.haConnection.getAutoCommit())
                        recreate();
                    if (!stale)
                        return this.origStatement.executeUpdate(sql, autoGeneratedKeys);
                    else
                        throw lSQLException;
                } catch (SQLException lSQLException1) {
                    throw lSQLException1;
                }
            } else {
                throw lSQLException;
            }
        }
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        // Same pattern, with the column indexes passed to both attempts.
        if (stale)
            recreate();

        try {
            return this.origStatement.executeUpdate(sql, columnIndexes);
        } catch (SQLException lSQLException) {
            if (checkDisconnected(lSQLException)) {
                try {
                    if (this.haConnection.getAutoCommit())
                        recreate();
                    if (!stale)
                        return this.origStatement.executeUpdate(sql, columnIndexes);
                    else
                        throw lSQLException;
                } catch (SQLException lSQLException1) {
                    throw lSQLException1;
                }
            } else {
                throw lSQLException;
            }
        }
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        // Same pattern, with the column names passed to both attempts.
        if (stale)
            recreate();

        try {
            return this.origStatement.executeUpdate(sql, columnNames);
        } catch (SQLException lSQLException) {
            if (checkDisconnected(lSQLException)) {
                try {
                    if (this.haConnection.getAutoCommit())
                        recreate();
                    if (!stale)
                        return this.origStatement.executeUpdate(sql, columnNames);
                    else
                        throw lSQLException;
                } catch (SQLException lSQLException1) {
                    throw lSQLException1;
                }
            } else {
                throw lSQLException;
            }
        }
    }

    /**
     * Not forwarded to the wrapped statement; isCloseOnCompletion below answers false whatever was
     * called here.
     */
    @Override
    public void closeOnCompletion() throws SQLException {

    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

}
