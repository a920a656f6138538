/*
 * Registers a JDBC driver for URLs starting with "jdbc:xlx:". It unpacks a target driver class,
 * that driver's URL and optional credentials from a "|"-separated URL, connects with the target
 * driver, and wraps the result in an HAConnection that keeps the full URL for reconnecting.
 */
package com.meltara.sql;

import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.EncryptionUtilsRSA;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/*
 * Custom JDBC Driver which will automatically reestablish the database connection.
 */

public class HADriver implements Driver {
	static {
		// Runs when the class is initialized, so loading it by name is enough for DriverManager to
		// route matching URLs here; a registration failure is only printed.
		try {
			DriverManager.registerDriver(new HADriver());
		} catch (SQLException lSQLException) {
			System.out.println("Error while loading the HADriver");
		}
	}

	@Override
	public boolean acceptsURL(String pUrl) throws SQLException {
		return pUrl.startsWith("jdbc:xlx:");
	}

	@Override
	public Connection connect(String pUrl, Properties pInfo) throws SQLException {
		Connection lConnection = null;
		if(acceptsURL(pUrl)) {
			// Element 0 is not read. E.g. "jdbc:xlx:|D|jdbc:t:x|usr|pw" gives class D, target URL
			// "jdbc:t:x", user "usr" and password "pw". Fewer than three parts makes the index
			// reads throw.
			String[] lParts = CommonUtilities.splitString(pUrl, "|");
			String lDriverName = lParts[1];
			String lConnectionString = lParts[2];
			// User and password are written into the caller's Properties object.
			if(lParts.length>3 && CommonUtilities.hasValue(lParts[3])) pInfo.put("user", lParts[3]);
			if(lParts.length>4 && CommonUtilities.hasValue(lParts[4])) {
				String lPassword = lParts[4];
				// A sixth part equal to Y, in any case, marks the password as encoded, and
				// EncryptionUtilsRSA turns it into plain text before use.
				if(lParts.length>5 && "Y".equalsIgnoreCase(lParts[5])) lPassword = EncryptionUtilsRSA.getInstance().decryptB64Coded(lPassword);
				pInfo.put("password", lPassword);
			}
			try {
				Driver lDriver = null;
				try {
					// DriverManager throws when no registered driver accepts the target URL;
					// loading the named class lets that driver register, and the lookup is tried
					// once more.
					lDriver = DriverManager.getDriver(lConnectionString);
				} catch(SQLException lSQLException) {
					Class.forName(lDriverName);
					lDriver = DriverManager.getDriver(lConnectionString);
				}
				if(lDriver!=null) lConnection = lDriver.connect(lConnectionString, pInfo);
			} catch (ClassNotFoundException lClassNotFoundException) {
				// ClassNotFoundException is wrapped, so callers only see SQLException.
				throw new SQLException("Class not found : " + lDriverName, lClassNotFoundException);
			}
		}
		// Null is returned for URLs without the prefix. The
		// full URL is kept so recreate() can reconnect with the same credentials.
		if(lConnection!=null) lConnection = new HAConnection(this, pUrl, lConnection);
		return lConnection;
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String pUrl, Properties pInfo) throws SQLException {
		return null;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

}
