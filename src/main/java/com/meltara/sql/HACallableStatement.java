/*
 * Wraps a driver CallableStatement obtained through an HAConnection so that the statement can be
 * rebuilt after the connection reports a disconnect. Nearly every JDBC method forwards straight to
 * the current inner statement in origCallableStatement. recreate may swap that statement for a new
 * one, prepared from the stored sql with the same constructor variant. The execute-type methods
 * share one pattern: rebuild first if the stale flag is set, run the call, and on an SQLException
 * ask checkDisconnected whether the connection dropped; with auto-commit on they rebuild and, when
 * that succeeds, usually repeat the call once. executeBatch never repeats, and the parameterless
 * execute methods do not repeat when the stored sql holds a '?' marker. The stale flag is the
 * state that links these steps, so a failure that is not followed by a successful rebuild leaves
 * it true and the next execute-type call rebuilds before running.
 */
package com.meltara.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class HACallableStatement implements CallableStatement
{
    /**
     * The HA connection that this wrapper was built for. It serves three roles: prepareCall
     * rebuilds the inner statement, checkDisconnected and getAutoCommit decide whether to rebuild,
     * and getConnection returns it so that callers keep working at the HA level.
     */
    private HAConnection        haConnection;
    /**
     * The driver statement that receives every forwarded call. recreate replaces it after a
     * successful rebuild, so a reference taken earlier through getOrigCallableStatement or unwrap
     * may point to a statement that this wrapper no longer uses.
     */
    private CallableStatement   origCallableStatement;
    /**
     * Variant code 0, 1 or 2, set by the constructor that built this wrapper. recreate branches on
     * it to call the prepareCall overload with the matching argument count. Example: the
     * five-argument constructor stores 1, so a rebuild calls the three-argument prepareCall.
     */
    private int                 constructor;
    /**
     * The call text given at creation. recreate reuses it verbatim and hasParameterMarkers scans
     * it; the String-taking execute methods never change it, even though they run other text on
     * the inner statement.
     */
    private String              sql;
    /**
     * True when the inner statement is considered unusable. checkDisconnected sets it from the HA
     * connection's verdict on the latest exception, a failed recreate sets it, and a successful
     * recreate clears it. Every execute-type method tests it before running.
     */
    private boolean             stale;

    /**
     * Variant 0: records the plain prepareCall(sql) form. The wrapper starts not stale and uses
     * the given inner statement as it is.
     */
    public HACallableStatement(HAConnection pHAConnection, CallableStatement pCallableStatement, String pSql)
    {
        haConnection = pHAConnection;
        origCallableStatement = pCallableStatement;
        sql = pSql;
        constructor = 0;
        stale = false;
    }

    /**
     * Records variant 1. For a rebuild, recreate reads the type and concurrency from the current
     * inner statement through its getResultSetType and getResultSetConcurrency.
     */
    public HACallableStatement(HAConnection pHAConnection, CallableStatement pCallableStatement, String pSql, int pResultSetType, int pResultSetConcurrency)
    {
        haConnection = pHAConnection;
        origCallableStatement = pCallableStatement;
        sql = pSql;
        constructor = 1;
        stale = false;
    }

    /**
     * Records variant 2. For a rebuild, recreate reads the type, concurrency and holdability from
     * the current inner statement, the same way as for variant 1, with holdability added.
     */
    public HACallableStatement(HAConnection pHAConnection, CallableStatement pCallableStatement, String pSql, int pResultSetType, int pResultSetConcurrency, int pResultSetHoldability)
    {
        haConnection = pHAConnection;
        origCallableStatement = pCallableStatement;
        sql = pSql;
        constructor = 2;
        stale = false;
    }

    public HAConnection getHaConnection()
    {
        return haConnection;
    }

    /**
     * recreate calls this on the freshly prepared wrapper to take its inner statement. The
     * returned object changes after each successful rebuild.
     */
    public CallableStatement getOrigCallableStatement()
    {
        return origCallableStatement;
    }

    /**
     * This is the text that recreate prepares again, not text that was passed to one of the
     * String-taking execute methods.
     */
    public String getSql()
    {
        return sql;
    }

    /**
     * Delegates the decision to the HA connection and stores the answer in stale, so the flag
     * always follows the latest checked exception. A disconnect sets it true and any other
     * exception sets it false. The execute-type methods call this from their catch blocks and
     * branch on the returned value.
     */
    public boolean checkDisconnected(SQLException pSQLException)
    {
        stale = haConnection.checkDisconnected(pSQLException);
        return stale;
    }

    /**
     * Reads the flag with no side effects. True means the next execute-type call will try recreate
     * before it runs.
     */
    public boolean isStale()
    {
        return stale;
    }

    /**
     * True when the stored sql contains a parameter marker, so the inner statement carries
     * bindings or out-parameter registrations that recreate does not copy.
     */
    private boolean hasParameterMarkers()
    {
        // This is a plain indexOf, so any '?' counts, even one inside a quoted literal. Example:
        // "{call audit}" gives false and "{call audit(?)}" gives true. A null sql gives false.
        return sql != null && sql.indexOf('?') >= 0;
    }

    public void recreate()
    {
        // Only SQLException is caught here, and recreate itself never throws one. The casts below
        // require that the HA connection's prepareCall returns an HACallableStatement.
        try
        {
            // The new wrapper serves only to obtain a prepared inner statement. It stays in this
            // local variable and is dropped once that statement has been taken.
            HACallableStatement lHACallableStatement = null;
            // Each branch repeats the original prepareCall form. For variants 1 and 2 the
            // result-set settings come from the outgoing inner statement, so if reading them
            // fails, the catch below marks the wrapper stale.
            if(constructor == 0)
                lHACallableStatement = (HACallableStatement)haConnection.prepareCall(sql);
            else if(constructor == 1)
                lHACallableStatement = (HACallableStatement)haConnection.prepareCall(sql, origCallableStatement.getResultSetType(), origCallableStatement.getResultSetConcurrency());
            else if(constructor == 2)
                lHACallableStatement = (HACallableStatement)haConnection.prepareCall(sql, origCallableStatement.getResultSetType(), origCallableStatement.getResultSetConcurrency(), origCallableStatement.getResultSetHoldability());
            // A rebuild counts as successful only when both the wrapper and its inner statement
            // are non-null. Only then is the statement swapped and the flag cleared. This method
            // copies no bindings, out-parameter registrations, batch entries or settings such as
            // fetch size and query timeout from the old statement.
            if(lHACallableStatement != null && lHACallableStatement.getOrigCallableStatement() != null)
            {
                origCallableStatement = lHACallableStatement.getOrigCallableStatement();
                stale = false;
            }
            else
            {
                // A null result leaves the old inner statement in place and marks the wrapper
                // stale, so the next execute-type call tries again.
                stale = true;
            }
        }
        catch(SQLException lSQLException)
        {
            // A failed prepare also keeps the old inner statement and sets stale. Callers learn
            // the outcome only by reading the flag afterwards.
            stale = true;
        }
    }

    /**
     * Out-parameter getters read from the current inner statement. After a rebuild and retry they
     * return what the new statement produced, and outputs of the replaced statement can no longer
     * be reached through this wrapper.
     */
    @Override
    public Array getArray(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getArray(pParameterIndex);
    }

    @Override
    public Array getArray(String pParameterName) throws SQLException
    {
        return origCallableStatement.getArray(pParameterName);
    }

    @Override
    public BigDecimal getBigDecimal(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getBigDecimal(pParameterIndex);
    }

    @Override
    public BigDecimal getBigDecimal(String pParameterName) throws SQLException
    {
        return origCallableStatement.getBigDecimal(pParameterName);
    }

    /**
     * The scale overload is forwarded unchanged; any rounding is done by the driver, not here.
     */
    @Override
    public BigDecimal getBigDecimal(int pParameterIndex, int pScale) throws SQLException
    {
        return origCallableStatement.getBigDecimal(pParameterIndex, pScale);
    }

    @Override
    public Blob getBlob(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getBlob(pParameterIndex);
    }

    @Override
    public Blob getBlob(String pParameterName) throws SQLException
    {
        return origCallableStatement.getBlob(pParameterName);
    }

    @Override
    public boolean getBoolean(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getBoolean(pParameterIndex);
    }

    @Override
    public boolean getBoolean(String pParameterName) throws SQLException
    {
        return origCallableStatement.getBoolean(pParameterName);
    }

    @Override
    public byte getByte(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getByte(pParameterIndex);
    }

    @Override
    public byte getByte(String pParameterName) throws SQLException
    {
        return origCallableStatement.getByte(pParameterName);
    }

    @Override
    public byte[] getBytes(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getBytes(pParameterIndex);
    }

    @Override
    public byte[] getBytes(String pParameterName) throws SQLException
    {
        return origCallableStatement.getBytes(pParameterName);
    }

    @Override
    public Reader getCharacterStream(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getCharacterStream(pParameterIndex);
    }

    @Override
    public Reader getCharacterStream(String pParameterName) throws SQLException
    {
        return origCallableStatement.getCharacterStream(pParameterName);
    }

    @Override
    public Clob getClob(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getClob(pParameterIndex);
    }

    @Override
    public Clob getClob(String pParameterName) throws SQLException
    {
        return origCallableStatement.getClob(pParameterName);
    }

    /**
     * The date and time getters without a Calendar leave the zone handling to the driver. The
     * Calendar overloads below pass pCal through untouched.
     */
    @Override
    public Date getDate(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getDate(pParameterIndex);
    }

    @Override
    public Date getDate(String pParameterName) throws SQLException
    {
        return origCallableStatement.getDate(pParameterName);
    }

    @Override
    public Date getDate(int pParameterIndex, Calendar pCal) throws SQLException
    {
        return origCallableStatement.getDate(pParameterIndex, pCal);
    }

    @Override
    public Date getDate(String pParameterName, Calendar pCal) throws SQLException
    {
        return origCallableStatement.getDate(pParameterName, pCal);
    }

    @Override
    public double getDouble(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getDouble(pParameterIndex);
    }

    @Override
    public double getDouble(String pParameterName) throws SQLException
    {
        return origCallableStatement.getDouble(pParameterName);
    }

    @Override
    public float getFloat(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getFloat(pParameterIndex);
    }

    @Override
    public float getFloat(String pParameterName) throws SQLException
    {
        return origCallableStatement.getFloat(pParameterName);
    }

    @Override
    public int getInt(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getInt(pParameterIndex);
    }

    @Override
    public int getInt(String pParameterName) throws SQLException
    {
        return origCallableStatement.getInt(pParameterName);
    }

    @Override
    public long getLong(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getLong(pParameterIndex);
    }

    @Override
    public long getLong(String pParameterName) throws SQLException
    {
        return origCallableStatement.getLong(pParameterName);
    }

    @Override
    public Reader getNCharacterStream(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getNCharacterStream(pParameterIndex);
    }

    @Override
    public Reader getNCharacterStream(String pParameterName) throws SQLException
    {
        return origCallableStatement.getNCharacterStream(pParameterName);
    }

    @Override
    public NClob getNClob(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getNClob(pParameterIndex);
    }

    @Override
    public NClob getNClob(String pParameterName) throws SQLException
    {
        return origCallableStatement.getNClob(pParameterName);
    }

    @Override
    public String getNString(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getNString(pParameterIndex);
    }

    @Override
    public String getNString(String pParameterName) throws SQLException
    {
        return origCallableStatement.getNString(pParameterName);
    }

    /**
     * Type conversion for getObject is done entirely by the inner statement. This wrapper adds no
     * mapping of its own.
     */
    @Override
    public Object getObject(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getObject(pParameterIndex);
    }

    @Override
    public Object getObject(String pParameterName) throws SQLException
    {
        return origCallableStatement.getObject(pParameterName);
    }

    /**
     * pMap is handed to the driver as given, so a null or empty map behaves however the driver
     * defines it.
     */
    @Override
    public Object getObject(int pParameterIndex, Map<String, Class<?>> pMap) throws SQLException
    {
        return origCallableStatement.getObject(pParameterIndex, pMap);
    }

    @Override
    public Object getObject(String pParameterName, Map<String, Class<?>> pMap) throws SQLException
    {
        return origCallableStatement.getObject(pParameterName, pMap);
    }

    @Override
    public Ref getRef(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getRef(pParameterIndex);
    }

    @Override
    public Ref getRef(String pParameterName) throws SQLException
    {
        return origCallableStatement.getRef(pParameterName);
    }

    @Override
    public RowId getRowId(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getRowId(pParameterIndex);
    }

    @Override
    public RowId getRowId(String pParameterName) throws SQLException
    {
        return origCallableStatement.getRowId(pParameterName);
    }

    @Override
    public SQLXML getSQLXML(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getSQLXML(pParameterIndex);
    }

    @Override
    public SQLXML getSQLXML(String pParameterName) throws SQLException
    {
        return origCallableStatement.getSQLXML(pParameterName);
    }

    @Override
    public short getShort(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getShort(pParameterIndex);
    }

    @Override
    public short getShort(String pParameterName) throws SQLException
    {
        return origCallableStatement.getShort(pParameterName);
    }

    @Override
    public String getString(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getString(pParameterIndex);
    }

    @Override
    public String getString(String pParameterName) throws SQLException
    {
        return origCallableStatement.getString(pParameterName);
    }

    @Override
    public Time getTime(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getTime(pParameterIndex);
    }

    @Override
    public Time getTime(String pParameterName) throws SQLException
    {
        return origCallableStatement.getTime(pParameterName);
    }

    @Override
    public Time getTime(int pParameterIndex, Calendar pCal) throws SQLException
    {
        return origCallableStatement.getTime(pParameterIndex, pCal);
    }

    @Override
    public Time getTime(String pParameterName, Calendar pCal) throws SQLException
    {
        return origCallableStatement.getTime(pParameterName, pCal);
    }

    @Override
    public Timestamp getTimestamp(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getTimestamp(pParameterIndex);
    }

    @Override
    public Timestamp getTimestamp(String pParameterName) throws SQLException
    {
        return origCallableStatement.getTimestamp(pParameterName);
    }

    @Override
    public Timestamp getTimestamp(int pParameterIndex, Calendar pCal) throws SQLException
    {
        return origCallableStatement.getTimestamp(pParameterIndex, pCal);
    }

    @Override
    public Timestamp getTimestamp(String pParameterName, Calendar pCal) throws SQLException
    {
        return origCallableStatement.getTimestamp(pParameterName, pCal);
    }

    @Override
    public URL getURL(int pParameterIndex) throws SQLException
    {
        return origCallableStatement.getURL(pParameterIndex);
    }

    @Override
    public URL getURL(String pParameterName) throws SQLException
    {
        return origCallableStatement.getURL(pParameterName);
    }

    /**
     * Registrations are held by the inner statement, so a rebuilt statement has none. They must be
     * registered again before outputs can be read from it. The execute, executeQuery and
     * executeUpdate retries are skipped for sql that contains '?' markers.
     */
    @Override
    public void registerOutParameter(int pParameterIndex, int pSqlType) throws SQLException
    {
        origCallableStatement.registerOutParameter(pParameterIndex, pSqlType);
    }

    @Override
    public void registerOutParameter(String pParameterName, int pSqlType) throws SQLException
    {
        origCallableStatement.registerOutParameter(pParameterName, pSqlType);
    }

    @Override
    public void registerOutParameter(int pParameterIndex, int pSqlType, int pScale) throws SQLException
    {
        origCallableStatement.registerOutParameter(pParameterIndex, pSqlType, pScale);
    }

    @Override
    public void registerOutParameter(int pParameterIndex, int pSqlType, String pTypeName) throws SQLException
    {
        origCallableStatement.registerOutParameter(pParameterIndex, pSqlType, pTypeName);
    }

    @Override
    public void registerOutParameter(String pParameterName, int pSqlType, int pScale) throws SQLException
    {
        origCallableStatement.registerOutParameter(pParameterName, pSqlType, pScale);
    }

    @Override
    public void registerOutParameter(String pParameterName, int pSqlType, String pTypeName) throws SQLException
    {
        origCallableStatement.registerOutParameter(pParameterName, pSqlType, pTypeName);
    }

    /**
     * Named setters, like the index setters further down, bind only on the current inner
     * statement. A value set before a rebuild stays with the replaced statement and must be set
     * again.
     */
    @Override
    public void setAsciiStream(String pParameterName, InputStream pX) throws SQLException
    {
        origCallableStatement.setAsciiStream(pParameterName, pX);
    }

    @Override
    public void setAsciiStream(String pParameterName, InputStream pX, int pLength) throws SQLException
    {
        origCallableStatement.setAsciiStream(pParameterName, pX, pLength);
    }

    @Override
    public void setAsciiStream(String pParameterName, InputStream pX, long pLength) throws SQLException
    {
        origCallableStatement.setAsciiStream(pParameterName, pX, pLength);
    }

    @Override
    public void setBigDecimal(String pParameterName, BigDecimal pX) throws SQLException
    {
        origCallableStatement.setBigDecimal(pParameterName, pX);
    }

    @Override
    public void setBinaryStream(String pParameterName, InputStream pX) throws SQLException
    {
        origCallableStatement.setBinaryStream(pParameterName, pX);
    }

    @Override
    public void setBinaryStream(String pParameterName, InputStream pX, int pLength) throws SQLException
    {
        origCallableStatement.setBinaryStream(pParameterName, pX, pLength);
    }

    @Override
    public void setBinaryStream(String pParameterName, InputStream pX, long pLength) throws SQLException
    {
        origCallableStatement.setBinaryStream(pParameterName, pX, pLength);
    }

    @Override
    public void setBlob(String pParameterName, Blob pX) throws SQLException
    {
        origCallableStatement.setBlob(pParameterName, pX);
    }

    @Override
    public void setBlob(String pParameterName, InputStream pInputStream) throws SQLException
    {
        origCallableStatement.setBlob(pParameterName, pInputStream);
    }

    @Override
    public void setBlob(String pParameterName, InputStream pInputStream, long pLength) throws SQLException
    {
        origCallableStatement.setBlob(pParameterName, pInputStream, pLength);
    }

    @Override
    public void setBoolean(String pParameterName, boolean pX) throws SQLException
    {
        origCallableStatement.setBoolean(pParameterName, pX);
    }

    @Override
    public void setByte(String pParameterName, byte pX) throws SQLException
    {
        origCallableStatement.setByte(pParameterName, pX);
    }

    @Override
    public void setBytes(String pParameterName, byte[] pX) throws SQLException
    {
        origCallableStatement.setBytes(pParameterName, pX);
    }

    @Override
    public void setCharacterStream(String pParameterName, Reader pReader) throws SQLException
    {
        origCallableStatement.setCharacterStream(pParameterName, pReader);
    }

    @Override
    public void setCharacterStream(String pParameterName, Reader pReader, int pLength) throws SQLException
    {
        origCallableStatement.setCharacterStream(pParameterName, pReader, pLength);
    }

    @Override
    public void setCharacterStream(String pParameterName, Reader pReader, long pLength) throws SQLException
    {
        origCallableStatement.setCharacterStream(pParameterName, pReader, pLength);
    }

    @Override
    public void setClob(String pParameterName, Clob pX) throws SQLException
    {
        origCallableStatement.setClob(pParameterName, pX);
    }

    @Override
    public void setClob(String pParameterName, Reader pReader) throws SQLException
    {
        origCallableStatement.setClob(pParameterName, pReader);
    }

    @Override
    public void setClob(String pParameterName, Reader pReader, long pLength) throws SQLException
    {
        origCallableStatement.setClob(pParameterName, pReader, pLength);
    }

    @Override
    public void setDate(String pParameterName, Date pX) throws SQLException
    {
        origCallableStatement.setDate(pParameterName, pX);
    }

    @Override
    public void setDate(String pParameterName, Date pX, Calendar pCal) throws SQLException
    {
        origCallableStatement.setDate(pParameterName, pX, pCal);
    }

    @Override
    public void setDouble(String pParameterName, double pX) throws SQLException
    {
        origCallableStatement.setDouble(pParameterName, pX);
    }

    @Override
    public void setFloat(String pParameterName, float pX) throws SQLException
    {
        origCallableStatement.setFloat(pParameterName, pX);
    }

    @Override
    public void setInt(String pParameterName, int pX) throws SQLException
    {
        origCallableStatement.setInt(pParameterName, pX);
    }

    @Override
    public void setLong(String pParameterName, long pX) throws SQLException
    {
        origCallableStatement.setLong(pParameterName, pX);
    }

    @Override
    public void setNCharacterStream(String pParameterName, Reader pValue) throws SQLException
    {
        origCallableStatement.setNCharacterStream(pParameterName, pValue);
    }

    @Override
    public void setNCharacterStream(String pParameterName, Reader pValue, long pLength) throws SQLException
    {
        origCallableStatement.setNCharacterStream(pParameterName, pValue, pLength);
    }

    @Override
    public void setNClob(String pParameterName, NClob pValue) throws SQLException
    {
        origCallableStatement.setNClob(pParameterName, pValue);
    }

    @Override
    public void setNClob(String pParameterName, Reader pReader) throws SQLException
    {
        origCallableStatement.setNClob(pParameterName, pReader);
    }

    @Override
    public void setNClob(String pParameterName, Reader pReader, long pLength) throws SQLException
    {
        origCallableStatement.setNClob(pParameterName, pReader, pLength);
    }

    @Override
    public void setNString(String pParameterName, String pValue) throws SQLException
    {
        origCallableStatement.setNString(pParameterName, pValue);
    }

    @Override
    public void setNull(String pParameterName, int pSqlType) throws SQLException
    {
        origCallableStatement.setNull(pParameterName, pSqlType);
    }

    @Override
    public void setNull(String pParameterName, int pSqlType, String pTypeName) throws SQLException
    {
        origCallableStatement.setNull(pParameterName, pSqlType, pTypeName);
    }

    @Override
    public void setObject(String pParameterName, Object pX) throws SQLException
    {
        origCallableStatement.setObject(pParameterName, pX);
    }

    @Override
    public void setObject(String pParameterName, Object pX, int pTargetSqlType) throws SQLException
    {
        origCallableStatement.setObject(pParameterName, pX, pTargetSqlType);
    }

    @Override
    public void setObject(String pParameterName, Object pX, int pTargetSqlType, int pScale) throws SQLException
    {
        origCallableStatement.setObject(pParameterName, pX, pTargetSqlType, pScale);
    }

    @Override
    public void setRowId(String pParameterName, RowId pX) throws SQLException
    {
        origCallableStatement.setRowId(pParameterName, pX);
    }

    @Override
    public void setSQLXML(String pParameterName, SQLXML pXmlObject) throws SQLException
    {
        origCallableStatement.setSQLXML(pParameterName, pXmlObject);
    }

    @Override
    public void setShort(String pParameterName, short pX) throws SQLException
    {
        origCallableStatement.setShort(pParameterName, pX);
    }

    @Override
    public void setString(String pParameterName, String pX) throws SQLException
    {
        origCallableStatement.setString(pParameterName, pX);
    }

    @Override
    public void setTime(String pParameterName, Time pX) throws SQLException
    {
        origCallableStatement.setTime(pParameterName, pX);
    }

    @Override
    public void setTime(String pParameterName, Time pX, Calendar pCal) throws SQLException
    {
        origCallableStatement.setTime(pParameterName, pX, pCal);
    }

    @Override
    public void setTimestamp(String pParameterName, Timestamp pX) throws SQLException
    {
        origCallableStatement.setTimestamp(pParameterName, pX);
    }

    @Override
    public void setTimestamp(String pParameterName, Timestamp pX, Calendar pCal) throws SQLException
    {
        origCallableStatement.setTimestamp(pParameterName, pX, pCal);
    }

    @Override
    public void setURL(String pParameterName, URL pVal) throws SQLException
    {
        origCallableStatement.setURL(pParameterName, pVal);
    }

    /**
     * Answers for the most recent getter on the current inner statement. Getters and this method
     * reach the same statement unless an execute-type call rebuilds it between them.
     */
    @Override
    public boolean wasNull() throws SQLException
    {
        return origCallableStatement.wasNull();
    }

    /**
     * The entry is added to the inner statement in place at the time of the call. These entries
     * are what executeBatch later runs.
     */
    @Override
    public void addBatch() throws SQLException
    {
        origCallableStatement.addBatch();
    }

    /**
     * Clears bindings on the current inner statement only; a replaced statement is not touched.
     */
    @Override
    public void clearParameters() throws SQLException
    {
        origCallableStatement.clearParameters();
    }

    /**
     * Column metadata comes from the current inner statement, so after a rebuild it describes the
     * newly prepared statement.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return origCallableStatement.getMetaData();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        return origCallableStatement.getParameterMetaData();
    }

    /**
     * Index-based binding. The index counts the '?' markers in the stored sql from 1, the same
     * markers that hasParameterMarkers looks for.
     */
    @Override
    public void setArray(int pParameterIndex, Array pX) throws SQLException
    {
        origCallableStatement.setArray(pParameterIndex, pX);
    }

    @Override
    public void setAsciiStream(int pParameterIndex, InputStream pX) throws SQLException
    {
        origCallableStatement.setAsciiStream(pParameterIndex, pX);
    }

    @Override
    public void setAsciiStream(int pParameterIndex, InputStream pX, int pLength) throws SQLException
    {
        origCallableStatement.setAsciiStream(pParameterIndex, pX, pLength);
    }

    @Override
    public void setAsciiStream(int pParameterIndex, InputStream pX, long pLength) throws SQLException
    {
        origCallableStatement.setAsciiStream(pParameterIndex, pX, pLength);
    }

    @Override
    public void setBigDecimal(int pParameterIndex, BigDecimal pX) throws SQLException
    {
        origCallableStatement.setBigDecimal(pParameterIndex, pX);
    }

    @Override
    public void setBinaryStream(int pParameterIndex, InputStream pX) throws SQLException
    {
        origCallableStatement.setBinaryStream(pParameterIndex, pX);
    }

    @Override
    public void setBinaryStream(int pParameterIndex, InputStream pX, int pLength) throws SQLException
    {
        origCallableStatement.setBinaryStream(pParameterIndex, pX, pLength);
    }

    @Override
    public void setBinaryStream(int pParameterIndex, InputStream pX, long pLength) throws SQLException
    {
        origCallableStatement.setBinaryStream(pParameterIndex, pX, pLength);
    }

    @Override
    public void setBlob(int pParameterIndex, Blob pX) throws SQLException
    {
        origCallableStatement.setBlob(pParameterIndex, pX);
    }

    @Override
    public void setBlob(int pParameterIndex, InputStream pInputStream) throws SQLException
    {
        origCallableStatement.setBlob(pParameterIndex, pInputStream);
    }

    @Override
    public void setBlob(int pParameterIndex, InputStream pInputStream, long pLength) throws SQLException
    {
        origCallableStatement.setBlob(pParameterIndex, pInputStream, pLength);
    }

    @Override
    public void setBoolean(int pParameterIndex, boolean pX) throws SQLException
    {
        origCallableStatement.setBoolean(pParameterIndex, pX);
    }

    @Override
    public void setByte(int pParameterIndex, byte pX) throws SQLException
    {
        origCallableStatement.setByte(pParameterIndex, pX);
    }

    @Override
    public void setBytes(int pParameterIndex, byte[] pX) throws SQLException
    {
        origCallableStatement.setBytes(pParameterIndex, pX);
    }

    @Override
    public void setCharacterStream(int pParameterIndex, Reader pReader) throws SQLException
    {
        origCallableStatement.setCharacterStream(pParameterIndex, pReader);
    }

    @Override
    public void setCharacterStream(int pParameterIndex, Reader pReader, int pLength) throws SQLException
    {
        origCallableStatement.setCharacterStream(pParameterIndex, pReader, pLength);
    }

    @Override
    public void setCharacterStream(int pParameterIndex, Reader pReader, long pLength) throws SQLException
    {
        origCallableStatement.setCharacterStream(pParameterIndex, pReader, pLength);
    }

    @Override
    public void setClob(int pParameterIndex, Clob pX) throws SQLException
    {
        origCallableStatement.setClob(pParameterIndex, pX);
    }

    @Override
    public void setClob(int pParameterIndex, Reader pReader) throws SQLException
    {
        origCallableStatement.setClob(pParameterIndex, pReader);
    }

    @Override
    public void setClob(int pParameterIndex, Reader pReader, long pLength) throws SQLException
    {
        origCallableStatement.setClob(pParameterIndex, pReader, pLength);
    }

    @Override
    public void setDate(int pParameterIndex, Date pX) throws SQLException
    {
        origCallableStatement.setDate(pParameterIndex, pX);
    }

    @Override
    public void setDate(int pParameterIndex, Date pX, Calendar pCal) throws SQLException
    {
        origCallableStatement.setDate(pParameterIndex, pX, pCal);
    }

    @Override
    public void setDouble(int pParameterIndex, double pX) throws SQLException
    {
        origCallableStatement.setDouble(pParameterIndex, pX);
    }

    @Override
    public void setFloat(int pParameterIndex, float pX) throws SQLException
    {
        origCallableStatement.setFloat(pParameterIndex, pX);
    }

    @Override
    public void setInt(int pParameterIndex, int pX) throws SQLException
    {
        origCallableStatement.setInt(pParameterIndex, pX);
    }

    @Override
    public void setLong(int pParameterIndex, long pX) throws SQLException
    {
        origCallableStatement.setLong(pParameterIndex, pX);
    }

    @Override
    public void setNCharacterStream(int pParameterIndex, Reader pValue) throws SQLException
    {
        origCallableStatement.setNCharacterStream(pParameterIndex, pValue);
    }

    @Override
    public void setNCharacterStream(int pParameterIndex, Reader pValue, long pLength) throws SQLException
    {
        origCallableStatement.setNCharacterStream(pParameterIndex, pValue, pLength);
    }

    @Override
    public void setNClob(int pParameterIndex, NClob pValue) throws SQLException
    {
        origCallableStatement.setNClob(pParameterIndex, pValue);
    }

    @Override
    public void setNClob(int pParameterIndex, Reader pReader) throws SQLException
    {
        origCallableStatement.setNClob(pParameterIndex, pReader);
    }

    @Override
    public void setNClob(int pParameterIndex, Reader pReader, long pLength) throws SQLException
    {
        origCallableStatement.setNClob(pParameterIndex, pReader, pLength);
    }

    @Override
    public void setNString(int pParameterIndex, String pValue) throws SQLException
    {
        origCallableStatement.setNString(pParameterIndex, pValue);
    }

    @Override
    public void setNull(int pParameterIndex, int pSqlType) throws SQLException
    {
        origCallableStatement.setNull(pParameterIndex, pSqlType);
    }

    @Override
    public void setNull(int pParameterIndex, int pSqlType, String pTypeName) throws SQLException
    {
        origCallableStatement.setNull(pParameterIndex, pSqlType, pTypeName);
    }

    /**
     * The object is passed to the driver unchanged; the driver chooses the SQL type when none is
     * given.
     */
    @Override
    public void setObject(int pParameterIndex, Object pX) throws SQLException
    {
        origCallableStatement.setObject(pParameterIndex, pX);
    }

    @Override
    public void setObject(int pParameterIndex, Object pX, int pTargetSqlType) throws SQLException
    {
        origCallableStatement.setObject(pParameterIndex, pX, pTargetSqlType);
    }

    @Override
    public void setObject(int pParameterIndex, Object pX, int pTargetSqlType, int pScaleOrLength) throws SQLException
    {
        origCallableStatement.setObject(pParameterIndex, pX, pTargetSqlType, pScaleOrLength);
    }

    @Override
    public void setRef(int pParameterIndex, Ref pX) throws SQLException
    {
        origCallableStatement.setRef(pParameterIndex, pX);
    }

    @Override
    public void setRowId(int pParameterIndex, RowId pX) throws SQLException
    {
        origCallableStatement.setRowId(pParameterIndex, pX);
    }

    @Override
    public void setSQLXML(int pParameterIndex, SQLXML pXmlObject) throws SQLException
    {
        origCallableStatement.setSQLXML(pParameterIndex, pXmlObject);
    }

    @Override
    public void setShort(int pParameterIndex, short pX) throws SQLException
    {
        origCallableStatement.setShort(pParameterIndex, pX);
    }

    @Override
    public void setString(int pParameterIndex, String pX) throws SQLException
    {
        origCallableStatement.setString(pParameterIndex, pX);
    }

    @Override
    public void setTime(int pParameterIndex, Time pX) throws SQLException
    {
        origCallableStatement.setTime(pParameterIndex, pX);
    }

    @Override
    public void setTime(int pParameterIndex, Time pX, Calendar pCal) throws SQLException
    {
        origCallableStatement.setTime(pParameterIndex, pX, pCal);
    }

    @Override
    public void setTimestamp(int pParameterIndex, Timestamp pX) throws SQLException
    {
        origCallableStatement.setTimestamp(pParameterIndex, pX);
    }

    @Override
    public void setTimestamp(int pParameterIndex, Timestamp pX, Calendar pCal) throws SQLException
    {
        origCallableStatement.setTimestamp(pParameterIndex, pX, pCal);
    }

    @Override
    public void setURL(int pParameterIndex, URL pX) throws SQLException
    {
        origCallableStatement.setURL(pParameterIndex, pX);
    }

    @Override
    public void setUnicodeStream(int pParameterIndex, InputStream pX, int pLength) throws SQLException
    {
        origCallableStatement.setUnicodeStream(pParameterIndex, pX, pLength);
    }

    /**
     * The text is queued on the inner statement's batch, next to any parameter sets added by
     * addBatch().
     */
    @Override
    public void addBatch(String pSql) throws SQLException
    {
        origCallableStatement.addBatch(pSql);
    }

    /**
     * Acts on the current inner statement only. Work that has not started yet on a rebuilt
     * statement is not affected.
     */
    @Override
    public void cancel() throws SQLException
    {
        origCallableStatement.cancel();
    }

    @Override
    public void clearBatch() throws SQLException
    {
        origCallableStatement.clearBatch();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        origCallableStatement.clearWarnings();
    }

    /**
     * Closes the current inner statement only. haConnection stays open, and the wrapper's fields,
     * including stale, stay as they are.
     */
    @Override
    public void close() throws SQLException
    {
        origCallableStatement.close();
    }

    /**
     * Returns the HA wrapper rather than the driver connection that produced the inner statement,
     * so calls on the returned connection go through HAConnection.
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        return haConnection;
    }

    /**
     * Statement settings are read from the current inner statement. A rebuilt statement has
     * whatever settings the HA connection's prepareCall gave it.
     */
    @Override
    public int getFetchDirection() throws SQLException
    {
        return origCallableStatement.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return origCallableStatement.getFetchSize();
    }

    /**
     * Keys come from the last execution on the current inner statement, which after a retry is the
     * rebuilt one.
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        return origCallableStatement.getGeneratedKeys();
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        return origCallableStatement.getMaxFieldSize();
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        return origCallableStatement.getMaxRows();
    }

    /**
     * Moves through the results of the current inner statement. After a rebuild, only the results
     * of executions on the new statement are visible.
     */
    @Override
    public boolean getMoreResults() throws SQLException
    {
        return origCallableStatement.getMoreResults();
    }

    @Override
    public boolean getMoreResults(int pCurrent) throws SQLException
    {
        return origCallableStatement.getMoreResults(pCurrent);
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        return origCallableStatement.getQueryTimeout();
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        return origCallableStatement.getResultSet();
    }

    /**
     * recreate reads this same value directly from the inner statement when it rebuilds a variant
     * 1 or 2 wrapper.
     */
    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        return origCallableStatement.getResultSetConcurrency();
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        return origCallableStatement.getResultSetHoldability();
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        return origCallableStatement.getResultSetType();
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        return origCallableStatement.getUpdateCount();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return origCallableStatement.getWarnings();
    }

    /**
     * Reports on the current inner statement, so after a successful rebuild it reflects the new
     * statement.
     */
    @Override
    public boolean isClosed() throws SQLException
    {
        return origCallableStatement.isClosed();
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        return origCallableStatement.isPoolable();
    }

    @Override
    public void setCursorName(String pName) throws SQLException
    {
        origCallableStatement.setCursorName(pName);
    }

    @Override
    public void setEscapeProcessing(boolean pEnable) throws SQLException
    {
        origCallableStatement.setEscapeProcessing(pEnable);
    }

    /**
     * Settings made here apply to the current inner statement only. recreate does not apply them
     * again to a rebuilt statement.
     */
    @Override
    public void setFetchDirection(int pDirection) throws SQLException
    {
        origCallableStatement.setFetchDirection(pDirection);
    }

    @Override
    public void setFetchSize(int pRows) throws SQLException
    {
        origCallableStatement.setFetchSize(pRows);
    }

    @Override
    public void setMaxFieldSize(int pMax) throws SQLException
    {
        origCallableStatement.setMaxFieldSize(pMax);
    }

    @Override
    public void setMaxRows(int pMax) throws SQLException
    {
        origCallableStatement.setMaxRows(pMax);
    }

    @Override
    public void setPoolable(boolean pPoolable) throws SQLException
    {
        origCallableStatement.setPoolable(pPoolable);
    }

    @Override
    public void setQueryTimeout(int pSeconds) throws SQLException
    {
        origCallableStatement.setQueryTimeout(pSeconds);
    }

    /**
     * The answer comes from the inner statement, not from this wrapper's own type.
     */
    @Override
    public boolean isWrapperFor(Class<?> pIface) throws SQLException
    {
        return origCallableStatement.isWrapperFor(pIface);
    }

    /**
     * The object returned belongs to the driver. Calls on it skip the disconnect handling here,
     * and recreate may later replace it as this wrapper's inner statement.
     */
    @Override
    public <T> T unwrap(Class<T> pIface) throws SQLException
    {
        return origCallableStatement.unwrap(pIface);
    }

    @Override
    public boolean execute() throws SQLException
    {
        // A flag left true by an earlier disconnect or a failed rebuild triggers a rebuild first.
        // If that rebuild fails too, the call below still goes to the old inner statement, and its
        // error enters the catch.
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.execute();
        }
        catch(SQLException lSQLException)
        {
            // Besides returning the verdict, this call updates stale: true for a disconnect, false
            // for any other error.
            if(checkDisconnected(lSQLException))
            {
                // The rebuild happens only in auto-commit mode. With auto-commit off, stale stays
                // true, the original exception is rethrown, and the next execute-type call
                // rebuilds first. An exception from getAutoCommit itself propagates in place of
                // the original one.
                if(haConnection.getAutoCommit())
                    recreate();
                // stale is false here only when recreate has just succeeded. The call is then
                // repeated exactly once on the new inner statement, unless the stored sql has
                // parameter markers whose bindings the new statement does not hold.
                if(!stale && !hasParameterMarkers())
                    return origCallableStatement.execute();
                else
                    throw lSQLException;
            }
            else
            {
                // Any other error is rethrown unchanged; checkDisconnected has already set stale
                // back to false.
                throw lSQLException;
            }
        }
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // Same flow as execute(). The returned ResultSet belongs to whichever inner statement ran,
        // so after a retry it comes from the rebuilt one.
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.executeQuery();
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                if(haConnection.getAutoCommit())
                    recreate();
                // Example: with sql "{call report}", auto-commit on and a disconnect, recreate
                // succeeds, stale is false and no '?' is found, so executeQuery runs once more.
                // With "{call report(?)}" the original exception is rethrown even though the
                // rebuild succeeded.
                if(!stale && !hasParameterMarkers())
                    return origCallableStatement.executeQuery();
                else
                    throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        if(stale)
            recreate();
        try
        {
            // The update count returned is that of the inner statement that ran the call,
            // whichever one that was.
            return origCallableStatement.executeUpdate();
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                if(haConnection.getAutoCommit())
                    recreate();
                // The repeated call sits outside the try, so its exception goes straight to the
                // caller without a second disconnect check.
                if(!stale && !hasParameterMarkers())
                    return origCallableStatement.executeUpdate();
                else
                    throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    @Override
    public boolean execute(String pSql) throws SQLException
    {
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.execute(pSql);
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                if(haConnection.getAutoCommit())
                    recreate();
                // The text comes with the call and needs no bindings, so the retry here depends
                // only on recreate having succeeded. The stored sql is used only to rebuild the
                // inner statement.
                if(!stale)
                    return origCallableStatement.execute(pSql);
                else
                    throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    @Override
    public boolean execute(String pSql, int pAutoGeneratedKeys) throws SQLException
    {
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.execute(pSql, pAutoGeneratedKeys);
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                if(haConnection.getAutoCommit())
                    recreate();
                if(!stale)
                    return origCallableStatement.execute(pSql, pAutoGeneratedKeys);
                else
                    throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    @Override
    public boolean execute(String pSql, int[] pColumnIndexes) throws SQLException
    {
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.execute(pSql, pColumnIndexes);
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                if(haConnection.getAutoCommit())
                    recreate();
                // The same pColumnIndexes array is passed again on the retry, so it must not be
                // changed by the caller while the call is running.
                if(!stale)
                    return origCallableStatement.execute(pSql, pColumnIndexes);
                else
                    throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    @Override
    public boolean execute(String pSql, String[] pColumnNames) throws SQLException
    {
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.execute(pSql, pColumnNames);
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                if(haConnection.getAutoCommit())
                    recreate();
                // The column names array is reused as it is for the retry, just like the indexes
                // in the overload above.
                if(!stale)
                    return origCallableStatement.execute(pSql, pColumnNames);
                else
                    throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    /**
     * Batch entries live in the inner statement. After a rebuild, the original exception is
     * rethrown instead of a retry, because recreate copies no addBatch entries.
     */
    @Override
    public int[] executeBatch() throws SQLException
    {
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.executeBatch();
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                // Rebuilding still matters here: the next execute-type call finds stale false and
                // a fresh inner statement. Its batch holds only the entries added after the
                // rebuild.
                if(haConnection.getAutoCommit())
                    recreate();
                // The original exception is rethrown whether or not the rebuild succeeded. The
                // batch is never run a second time here.
                throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    @Override
    public ResultSet executeQuery(String pSql) throws SQLException
    {
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.executeQuery(pSql);
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                if(haConnection.getAutoCommit())
                    recreate();
                // Example: executeQuery("select 1") after a disconnect in auto-commit mode runs
                // again on the rebuilt statement, even when the stored sql contains a '?'.
                if(!stale)
                    return origCallableStatement.executeQuery(pSql);
                else
                    throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    @Override
    public int executeUpdate(String pSql) throws SQLException
    {
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.executeUpdate(pSql);
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                if(haConnection.getAutoCommit())
                    recreate();
                // When the rebuild succeeds, the same text runs exactly once more. A second
                // failure propagates directly from the call outside the try.
                if(!stale)
                    return origCallableStatement.executeUpdate(pSql);
                else
                    throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    @Override
    public int executeUpdate(String pSql, int pAutoGeneratedKeys) throws SQLException
    {
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.executeUpdate(pSql, pAutoGeneratedKeys);
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                if(haConnection.getAutoCommit())
                    recreate();
                // pAutoGeneratedKeys is passed again unchanged on the retry.
                if(!stale)
                    return origCallableStatement.executeUpdate(pSql, pAutoGeneratedKeys);
                else
                    throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    @Override
    public int executeUpdate(String pSql, int[] pColumnIndexes) throws SQLException
    {
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.executeUpdate(pSql, pColumnIndexes);
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                if(haConnection.getAutoCommit())
                    recreate();
                // The retry reuses the same pColumnIndexes array on the rebuilt inner statement.
                if(!stale)
                    return origCallableStatement.executeUpdate(pSql, pColumnIndexes);
                else
                    throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    @Override
    public int executeUpdate(String pSql, String[] pColumnNames) throws SQLException
    {
        if(stale)
            recreate();
        try
        {
            return origCallableStatement.executeUpdate(pSql, pColumnNames);
        }
        catch(SQLException lSQLException)
        {
            if(checkDisconnected(lSQLException))
            {
                if(haConnection.getAutoCommit())
                    recreate();
                // The retry reuses the same pColumnNames array on the rebuilt inner statement.
                if(!stale)
                    return origCallableStatement.executeUpdate(pSql, pColumnNames);
                else
                    throw lSQLException;
            }
            else
            {
                throw lSQLException;
            }
        }
    }

    @Override
    public void closeOnCompletion() throws SQLException
    {

    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        return false;
    }

    /**
     * The typed conversion is left to the current inner statement. A rebuilt statement only has
     * values after it has been executed again.
     */
    @Override
    public <T> T getObject(int pParameterIndex, Class<T> pType) throws SQLException
    {
        return origCallableStatement.getObject(pParameterIndex, pType);
    }

    @Override
    public <T> T getObject(String pParameterName, Class<T> pType) throws SQLException
    {
        return origCallableStatement.getObject(pParameterName, pType);
    }
}
