/*
 * Manual check that opens a JDBC connection from settings read through CommonUtilities, turns off
 * auto-commit, runs the stored-procedure test twice on that one connection and then closes it.
 * Before each step a marker line is printed through doBreak, so the console shows how far a run
 * got. The other test methods run plain and prepared statements against a DEPARTMENTS table. Each
 * test catches and prints SQLException instead of throwing it, so a failing call does not stop
 * main.
 */
package com.meltara.sql;

import com.meltara.common.utilities.CommonUtilities;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Random;

public class Test1 {
    /**
     * Keys looked up in the DBConnections settings; getConnection reads all four.
     */
    public static final String JDBCDRIVER = "JDBCDriver";
    public static final String CONNECTION_STRING  = "ConnectionString";
    public static final String USERNAME  = "UserName";
    public static final String PASSWORD  = "Password";
    
    public Test1() {
        super();
    }

    /**
     * main never calls commit, so both callable runs stay inside one open transaction up to close.
     */
    public static void main(String[] args) throws Exception {
        doBreak(">>> BREAK BEFORE CONNECTION CREATE");
        Connection lConnection = getConnection();
        doBreak(">>> BREAK BEFORE CONNECTION SETAUTOCOMMIT");
        lConnection.setAutoCommit(false);
        testCallableStatement(lConnection);
        testCallableStatement(lConnection);
        doBreak(">>> BREAK BEFORE CONNECTION CLOSE");
        lConnection.close();
    }
    
    /**
     * Prints the message and nothing more; the tests also use it to print result rows.
     */
    public static void doBreak(String pMessage) {
        System.out.println(pMessage);
        int lDummy = 1;
    }
   
    
    /**
     * Class.forName loads the driver class named in the settings before DriverManager is asked for
     * a connection.
     */
    public static Connection getConnection() throws Exception {
        String propertyFile = "DBConnections";
        String lJdbcDriver = CommonUtilities.getProperty(propertyFile, JDBCDRIVER);
        String lConnectionString = CommonUtilities.getProperty(propertyFile, CONNECTION_STRING);
        String lUserName = CommonUtilities.getProperty(propertyFile, USERNAME);
        String lPassword = CommonUtilities.getProperty(propertyFile, PASSWORD);
        Connection lConnection = null;
        try {
            Class.forName(lJdbcDriver);
            lConnection = DriverManager.getConnection(lConnectionString,
                                                      lUserName,
                                                      lPassword);
            return lConnection;
        } catch (ClassNotFoundException lClassNotFoundException){
            throw new SQLException(lClassNotFoundException.getMessage());
        } catch (SQLException lSQLException) {
            throw lSQLException;
        }
    }
    
    public static void testStatementExecuteQuery(Connection pConnection) {
        doBreak(">>> BREAK BEFORE STATEMENT CREATE");
        // try-with-resources closes the statement on every exit. The explicit close below does no
        // harm, because under JDBC closing an already closed Statement has no effect.
        try (Statement lStatement = pConnection.createStatement()) {
            doBreak(">>> BREAK BEFORE RESULTSET CREATE");
            ResultSet lResultSet = lStatement.executeQuery("SELECT DPId,DPName,DPRecordCreateTime FROM DEPARTMENTS");
            doBreak(">>> BREAK BEFORE RESULTSET NEXT");
            while(lResultSet.next()) {
                doBreak(">>> BREAK BEFORE RESULTSET GET");
                // Prints one row as id:name:date, for example 1:DEPT1: followed by the date.
                // Columns 1 and 3 are read by position and the name by label.
                doBreak(new StringBuilder(String.valueOf(lResultSet.getInt(1))).append(":").append(lResultSet.getString("DPName")).append(":").append(lResultSet.getDate(3)).toString());
            }
            doBreak(">>> BREAK BEFORE RESULTSET CLOSE");
            lResultSet.close();
            doBreak(">>> BREAK BEFORE STATEMENT CLOSE");
            lStatement.close();
        } catch (SQLException lSQLException) {
            lSQLException.printStackTrace();
        }
       
    }
    
    public static void testStatementExecuteUpdate(Connection pConnection) {
        doBreak(">>> BREAK BEFORE STATEMENT CREATE");
        try (Statement lStatement = pConnection.createStatement()) {
            doBreak(">>> BREAK BEFORE EXECUTE UPDATE DELETE");
            // The delete first removes any row with DPId 1, so the insert that follows can add it
            // again on repeated runs.
            int lCount = lStatement.executeUpdate("DELETE FROM Departments WHERE DPId = 1");
            doBreak(">>> BREAK BEFORE EXECUTE UPDATE INSERT");
            // VALUES is positional, so its seven values must match the table's column order.
            lCount = lStatement.executeUpdate("INSERT INTO Departments VALUES(1,'DEPT1',1,getdate(),null,null,1)");
            doBreak(">>> BREAK BEFORE EXECUTE UPDATE UPDATE");
            lCount = lStatement.executeUpdate("UPDATE Departments SET DPRecordVersion = DPRecordVersion + 1 WHERE DPId = 1");
            doBreak(">>> BREAK BEFORE STATEMENT CLOSE");
            lStatement.close();
            // Commits only under manual commit; with auto-commit each statement was already
            // committed on its own.
            if (!pConnection.getAutoCommit()) {
                doBreak(">>> BREAK BEFORE CONNECTION COMMIT");
                pConnection.commit();
            }
        } catch (SQLException lSQLException) {
            lSQLException.printStackTrace();
            try {
                // Rollback is also limited to manual commit, and a failure of the rollback itself
                // is only printed.
                if (!pConnection.getAutoCommit()) {
                    doBreak(">>> BREAK BEFORE CONNECTION ROLLBACK");
                    pConnection.rollback();
                }
            } catch (SQLException lSQLException1) {
                lSQLException1.printStackTrace();
            }
        }
    }
    
    public static void testStatementExecute(Connection pConnection) {
        doBreak(">>> BREAK BEFORE STATEMENT CREATE");
        try (Statement lStatement = pConnection.createStatement()) {
            doBreak(">>> BREAK BEFORE EXECUTE UPDATE DELETE");
            boolean lBool = lStatement.execute("DELETE FROM Departments WHERE DPId = 1");
            doBreak(">>> BREAK BEFORE EXECUTE UPDATE INSERT");
            lBool = lStatement.execute("INSERT INTO Departments VALUES(1,'DEPT1',1,getdate(),null,null,1)");
            doBreak(">>> BREAK BEFORE EXECUTE UPDATE UPDATE");
            lBool = lStatement.execute("UPDATE Departments SET DPRecordVersion = DPRecordVersion + 1 WHERE DPId = 1");
            doBreak(">>> BREAK BEFORE STATEMENT CLOSE");
            lStatement.close();
            if (!pConnection.getAutoCommit()) {
                doBreak(">>> BREAK BEFORE CONNECTION COMMIT");
                pConnection.commit();
            }
        } catch (SQLException lSQLException) {
            lSQLException.printStackTrace();
            try {
                if (!pConnection.getAutoCommit()) {
                    doBreak(">>> BREAK BEFORE CONNECTION ROLLBACK");
                    pConnection.rollback();
                }
            } catch (SQLException lSQLException1) {
                lSQLException1.printStackTrace();
            }
        }
    }
    
    public static void testPreparedStatementExecuteQuery(Connection pConnection) {
        doBreak(">>> BREAK BEFORE STATEMENT CREATE");
        // The ? placeholder is filled by setInt(1,1) below, which selects DPId 1.
        try (PreparedStatement lStatement = pConnection.prepareStatement("SELECT DPId,DPName,DPRecordCreateTime FROM DEPARTMENTS WHERE DPId = ?")) {
            doBreak(">>> BREAK BEFORE SET PARAMETER");
            lStatement.setInt(1,1);
            doBreak(">>> BREAK BEFORE SET PARAMETER");
            ResultSet lResultSet = lStatement.executeQuery();
            doBreak(">>> BREAK BEFORE RESULTSET NEXT");
            while(lResultSet.next()) {
                doBreak(">>> BREAK BEFORE RESULTSET GET");
                doBreak(new StringBuilder(String.valueOf(lResultSet.getInt(1))).append(":").append(lResultSet.getString("DPName")).append(":").append(lResultSet.getDate(3)).toString());
            }
            doBreak(">>> BREAK BEFORE RESULTSET CLOSE");
            lResultSet.close();
            doBreak(">>> BREAK BEFORE STATEMENT CLOSE");
            lStatement.close();
        } catch (SQLException lSQLException) {
            lSQLException.printStackTrace();
        }
       
    }
        
    public static void testPreparedStatementExecuteUpdate(Connection pConnection) {
        doBreak(">>> BREAK BEFORE STATEMENT CREATE");
        try (PreparedStatement lStatement = pConnection.prepareStatement("UPDATE DEPARTMENTS SET DPRecordVersion = DPRecordVersion + 1, DPName = ? WHERE DPId = ?")) {
            doBreak(">>> BREAK BEFORE SET PARAMETER");
            // Random suffix from 0 to 9999, for example DEPT_42, so each run writes a different
            // name.
            lStatement.setString(1, new StringBuilder("DEPT_").append(new Random().nextInt(10000)).toString());
            lStatement.setInt(2, 1);
            doBreak(">>> BREAK BEFORE SET PARAMETER");
            // There is no commit here, so under manual commit the update stays in the caller's
            // open transaction.
            lStatement.executeUpdate();
            doBreak(">>> BREAK BEFORE STATEMENT CLOSE");
            lStatement.close();
        } catch (SQLException lSQLException) {
            lSQLException.printStackTrace();
        }
    } //testPreparedStatementExecuteUpdate
    
    public static void testCallableStatement(Connection pConnection) {
        // Parameters 2 and 3 are both set and registered as out, so they pass values both ways;
        // parameter 1 is input only.
        String lSql = "{call NEXTVAL(?,?,?)}";
        try (CallableStatement lCallableStatement = pConnection.prepareCall(lSql)) {
            lCallableStatement.registerOutParameter(2,Types.INTEGER);
            lCallableStatement.registerOutParameter(3,Types.INTEGER);
            lCallableStatement.setString(1,"Departments.DPId");
            lCallableStatement.setInt(2,1);
            lCallableStatement.setInt(3,1);
            // The out values can be read only after this call has run.
            lCallableStatement.executeUpdate();
            // The INTEGER out values are read with getInt, as registered, and widened to long.
            long lNextId = lCallableStatement.getInt(2);
            long lIncBy = lCallableStatement.getInt(3);
            // Prints parameter 2, then a colon, then parameter 3.
            System.out.println(new StringBuilder(String.valueOf(lNextId)).append(":").append(lIncBy).toString());
            lCallableStatement.close();
        } catch (SQLException lSQLException) {
            lSQLException.printStackTrace();
        }
    }
}
