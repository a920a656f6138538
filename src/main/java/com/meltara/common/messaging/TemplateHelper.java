/*
 * Loads message template files into the TEMPLATES table. Each loader (updateFromFolder, updateAll,
 * test1 and test2) turns file contents into text and passes the name and text to saveTemplateToDB.
 * saveTemplateToDB takes a connection from DBHelper, asks isTemplatePresent whether the key
 * exists, then calls updateTemplateToDB or insertTemplateToDB on that same connection before
 * closing it. Files read from the classpath go through getStringFromInputStream, which drops line
 * breaks, while updateFromFolder uses CommonUtilities.readFile instead.
 */
package com.meltara.common.messaging;

import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;
import com.meltara.common.utilities.FormatHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps message templates in the TEMPLATES table, keyed by file name in TKEY, with the contents
 * stored as text in TFILE.
 */
public class TemplateHelper {
	
	static Logger logger = Logger.getLogger(TemplateHelper.class);
	
	/**
	 * With no argument, a fixed folder path is used.
	 */
	public static void main(String[] args) throws SQLException {
		updateFromFolder(args.length > 0 ? args[0] : "D://app//treds//messages");
	}
	static public void test2(){
		try{
			String lFileName = "D:\\app\\tredsUAT\\messages\\InstrumentReadyForAuction.json";
			// This replaces the path with a bare name, so the file is looked up on the classpath.
			lFileName="InstrumentReadyForAuction.json";
			TemplateHelper lTemplateHelper = new TemplateHelper();
			InputStream lInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(lFileName);
        	String lContents = getStringFromInputStream(lInputStream);
        	saveTemplateToDB(lFileName, lContents);
		} catch( Exception pException) {
			pException.printStackTrace();
		}
	}
	
	static public void test1(String args[]) throws Exception {
		Timestamp lCurrentTime = new Timestamp( System.currentTimeMillis());
		Date lDate = CommonUtilities.getDate("01-02-2016", "dd-MM-yyyy");
		lCurrentTime = new Timestamp(lDate.getTime());
		String lStrDate = "";
		lStrDate = FormatHelper.getDisplay("yy", lDate);
		lStrDate = StringUtils.leftPad(FormatHelper.getDisplay("D", lDate), 3, "0");
		System.out.println( new StringBuilder("Date in yyD format = ").append( lStrDate).toString());
		// Only args[0] reaches the database. The date lines before this just print a value, and
		// with no arguments nothing is saved.
		if ( args.length == 0 ){
			System.out.println("Invalid template");
			return;
		}
		String lTemplate = args[0];
		InputStream lInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(lTemplate);
    	String lContents = getStringFromInputStream(lInputStream);
    	saveTemplateToDB(lTemplate, lContents);
	}
	
	/**
	 * Every entry in the folder is saved under its bare file name, and an existing row with that
	 * name is overwritten. listFiles returns null for a missing path or one that is not a
	 * directory, and the loop then throws NullPointerException.
	 */
	static public void updateFromFolder(String pFolder) throws SQLException{
		File lFile = new File(pFolder);
		for (File lFileQuery: lFile.listFiles()){
			String		lTemplate = lFileQuery.getName();
			String 		lContents = CommonUtilities.readFile(lFileQuery.getAbsolutePath());
        	saveTemplateToDB(lTemplate, lContents);
		}
	}
	
	/**
	 * Names come from the folder listing, but contents are read from the classpath under the same
	 * name. A name missing from the classpath gives a null stream. Such a name is logged and
	 * skipped, and the remaining templates are still processed.
	 */
	static public void updateAll(){
		String[] lTemplates = new String[]{
				"AuctionComplete.json",
				"BidAcceptFinancier.json",
				"BidAcceptInformCostBearer.json",
				"BidAcceptSelf.json",
				"FuActivationInformMappedFinanciers.json",
				"FUCreatedInformDesignatedBank.json",
				"InstrumentCheckerAction.json",
				"InstrumentCounterAction.json",
				"InstrumentCounterActionSelf.json",
				"InstrumentCounterInbox.json",
				"InstrumentReadyForAuction.json",
				"InstrumentSubmit.json",
				"UnAcceptBidsFinancier.json"
		};
		
		String lPath = "D://app//treds//messages";
		        
		final File lRootDir = new File(lPath);
		// Only names from this listing are processed. A missing folder gives null here, and the
		// next line throws NullPointerException.
		File[] lQueryFiles = lRootDir.listFiles();
		lTemplates = new String[lQueryFiles.length];
		int lCounter = 0;
		for (final File lChildFile : lQueryFiles) {
			    lTemplates[lCounter++] = lChildFile.getName();
		}
		

		
		for(int lPtr = 0; lPtr < lTemplates.length; lPtr++) {
		try {
        	InputStream lInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(lTemplates[lPtr]);
        	if (lInputStream == null) {
        		logger.error(new StringBuilder("Template not found on classpath ").append(lTemplates[lPtr]).toString());
        		continue;
        	}
        	String lContents = getStringFromInputStream(lInputStream);
        	saveTemplateToDB(lTemplates[lPtr], lContents);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		}
	}
	
	/**
	 * Inserts or updates by key. Auto-commit makes each statement commit on its own. A failure is
	 * logged at debug level and rethrown.
	 */
	static public void saveTemplateToDB(String pTemplate, String pContents) throws SQLException{
		Connection lConnection = null;
		try{
			lConnection = DBHelper.getInstance().getConnection();
			lConnection.setAutoCommit(true);
			if ( isTemplatePresent(lConnection, pTemplate)){
				updateTemplateToDB(lConnection, pTemplate, pContents);
			}else{
				insertTemplateToDB(lConnection, pTemplate, pContents);
			}
		} catch (Exception lException) {
			logger.debug(lException);
			throw lException;
		} finally {
			// The connection is closed on success and on failure alike.
			if (lConnection != null)
				lConnection.close();
			}
	}
	/**
	 * Binds both values as parameters. If no row has the key, no row changes and no error is
	 * raised, but the "updated" message is still logged.
	 */
	public static void updateTemplateToDB(Connection pConnection, String pTemplate, String pContents) throws SQLException{
        PreparedStatement 	lStatement  = null;
        try  {
			String 		lSql = "Update TEMPLATES set TFILE = ? WHERE TKEY = ? ";
            lStatement = pConnection.prepareStatement(lSql);
            lStatement.setString(1, pContents);
            lStatement.setString(2, pTemplate);
            lStatement.executeUpdate();
            logger.info( new StringBuilder("Data updated for pTemplate ").append( pTemplate).toString());
        } finally {
            if (lStatement != null) 
            	lStatement.close();
        }
	}
	/**
	 * Inside this class it is called only after isTemplatePresent has reported that no row exists.
	 */
	public static void insertTemplateToDB(Connection pConnection, String pTemplate, String pContents) throws SQLException{
        PreparedStatement lStatement  = null;
        try  {
			// There is no column list, so this relies on TEMPLATES having exactly two columns, the
			// key first and the text second.
			String lSql = "INSERT INTO TEMPLATES VALUES (?,?)";
            lStatement = pConnection.prepareStatement(lSql);
            lStatement.setString(1, pTemplate);
            lStatement.setString(2, pContents);
            lStatement.executeUpdate();
            logger.info( new StringBuilder("Data inserted for pTemplate ").append( pTemplate).toString());
        } finally {
            if (lStatement != null) 
            	lStatement.close();
        }
	}
	/**
	 * Unlike the writes, this puts the key into the SQL text through DBHelper.formatString instead
	 * of binding it. Any error is logged and reported as absent, and saveTemplateToDB then tries
	 * an insert. Closing the statement also closes its ResultSet under JDBC.
	 */
	public static boolean isTemplatePresent(Connection pConnection, String pTemplate){
		boolean 	lIsAvailable = false;
		String 		lSql = new StringBuilder("SELECT count(1) FROM TEMPLATES WHERE TKEY = ").
				append( DBHelper.getInstance().formatString(pTemplate)).toString();
			logger.info(new StringBuilder("lSql ").append(lSql).toString());
    	Statement	lStatement = null;
        try {
            lStatement = pConnection.createStatement();
            ResultSet lResultSet = lStatement.executeQuery(lSql);
            if (lResultSet.next()) {
            	long lCount = lResultSet.getLong(1);
            	logger.info(new StringBuilder("lCount ").append(lCount).toString());
            	if ( lCount > 0 ){
            		lIsAvailable = true;
            	}
            }
		} catch (Exception lException) {
			logger.error("Error while fetching template from database ", lException);
		} finally {
			if (lStatement != null) {
				try {
					lStatement.close();
				} catch (SQLException lException) {
					logger.error("Error while closing statement ", lException);
				}
			}
		}
		return lIsAvailable;
	}

    //convert InputStream to String
    public static String getStringFromInputStream(InputStream pInputStream) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            // Uses the platform default charset and joins lines with no separator, so "a\nb"
            // becomes "ab". A null stream makes the InputStreamReader constructor throw
            // NullPointerException. On IOException, the text read so far is returned.
            br = new BufferedReader(new InputStreamReader(pInputStream));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
