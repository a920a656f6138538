/*
 * Reads database settings from a property file and hands out JDBC connections through a single
 * shared helper. getInstance picks the property file and the helper class, and initialize reads
 * the settings into fields. A JDBC connection then comes from one of three places: a Hikari pool
 * built from the properties, a JNDI data source, or DriverManager. Extra databases are configured
 * by the same keys with a suffix, and each suffix gets its own lazily created pool. The helper
 * also caches blocks of sequence numbers from stored procedures and builds SQL literals in SQL
 * Server syntax.
 */
package com.meltara.common.utilities;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Database connection helper.
 */
public class DBHelper {
    public static Logger logger = Logger.getLogger(DBHelper.class);

    /**
     * Volatile so that the unlocked first check in getInstance sees either null or a fully
     * initialized helper, never a partly built one.
     */
    private static volatile DBHelper theInstance;

    /**
     * Used twice: as the name of the system property that may name the settings file, and as the
     * file name used when that property is absent.
     */
    public static final String PROPERTY_FILE = "DBConnections";
    /**
     * Keys in the settings file; getConnection(String) and createConnectionPool append a suffix to
     * most of them, so suffix 2 reads JDBCDriver2, UserName2, CreatePool2 and so on.
     */
    public static final String DB_HANDLER = "DBHandler";
    public static final String JDBCDRIVER = "JDBCDriver";
    public static final String CONNECTION_STRING = "ConnectionString";
    public static final String CONNECTION_URL = "URL";
    public static final String HOST_STRING = "Host";
    public static final String PORT = "Port";
    public static final String USERNAME = "UserName";
    public static final String PASSWORD = "Password";
    public static final String ENCRYPTEDPASSWORD = "EncryptedPassword";
    public static final String VALIDATETOKEN = "ValidateToken";
    public static final String USE_CONNECTION_POOL = "UseConnectionPool";
    public static final String DATASOURCE_NAME = "DataSourceName";
    public static final String DATABASE_NAME = "DBName";
    public static final String CREATE_POOL =  "CreatePool";
    public static final String INITIAL_SIZE = "InitialSize";
    public static final String MAX_ACTIVE =  "MaxActive";
    public static final String MAX_IDLE = "MaxIdle";
    public static final String RSA_KEYS = "RSAKeys";
    /**
     * These keys are not final and are handed to EncryptionUtilsRSA in initialize, so any
     * replacement must be assigned before the first getInstance call. The key pair of the
     * installation, PublicKey and PrivateKey in RSAKeys.properties (scripts/setup-db.sh makes it),
     * replaces them there.
     */
    public static           String PUBLIC_KEY   = "YOUR_RSA_PUBLIC_KEY";
    public static           String PRIVATE_KEY   = "YOUR_RSA_PRIVATE_KEY";
    public static final String OPTIMIZE_MESSAGE_SIZE = "OptimizeMessageSize";

    /**
     * Name of the settings file; it is passed to every CommonUtilities lookup, so it must be set
     * before any other key is read.
     */
    private String propertyFile;
    private String jdbcDriver;
    private String connectionString;
    private String userName;
    private String password;
    private boolean encryptedPassword;
    private boolean useConnectionPool;
    private boolean createPool;
    /**
     * Default Hikari pool, built in initialize only when CreatePool is true; when it is null,
     * pooled requests without a suffix go to JNDI.
     */
    private DataSource dataSource;
    private boolean optimizeMessageSize;


    /**
     * Maps each entity name to a long[2] holding {last number issued, last number reserved}; it is
     * also the lock that all sequence calls run under.
     */
    private Hashtable sequenceHash;
    /**
     * Dedicated connection for sequence procedures when pooling is off, opened in initialize and
     * replaced after a failed call.
     */
    private Connection sequenceConnection;
    private Properties properties;
    private boolean validateToken;
    /**
     * Pools for suffixed databases, filled on first use; putIfAbsent in getPoolConnection keeps a
     * single pool per suffix when threads race.
     */
    private ConcurrentHashMap<String, DataSource> dataSources;


    /**
     * Lazily builds the single instance under a class lock. Exceptions are logged, not thrown:
     * the instance is assigned only after initialize succeeds, so otherwise null is returned and
     * a later call retries.
     */
    public static DBHelper getInstance() {
        if (theInstance == null) {
            synchronized (DBHelper.class) {
                if (theInstance == null) {
                    try {
                        // For example, with -DDBConnections=prod the prod properties are read;
                        // otherwise DBConnections is used.
                        String lPropertyFile = System.getProperty(PROPERTY_FILE);
                        if (lPropertyFile == null) lPropertyFile = PROPERTY_FILE;
                        logger.info("USING : " + lPropertyFile);

                        // check if we are using a derived implementation;
                        // we have a name in the properties file
                        String lClassName = CommonUtilities.getProperty(lPropertyFile, DB_HANDLER);
                        DBHelper lInstance;
                        if (lClassName != null) {
                            // create the instance using the defined class
                            lInstance = (DBHelper) Class.forName(lClassName).newInstance();
                        } else {
                            // create the default instance
                            lInstance = new DBHelper();
                        }
                        // initialize the instance; it is published only afterwards, so no other
                        // thread gets a half-built helper
                        lInstance.initialize(lPropertyFile);
                        theInstance = lInstance;
                    } catch (Exception lException) {
                        logger.fatal("Error while instantiating Database Helper", lException);
                    }
                }
            }
        }
        return theInstance;
    }

    protected DBHelper() {
    }

    /**
     * Keys and the password are set up before any connection is opened, since opening one needs
     * both. A failure here (missing driver, unreachable database when pooling is off) propagates
     * to getInstance, which then returns null.
     */
    protected void initialize(String pPropertyFile) throws Exception {

        Properties lRsaKeys = CommonUtilities.getProperties(RSA_KEYS);
        PUBLIC_KEY = lRsaKeys.getProperty("PublicKey", PUBLIC_KEY);
        PRIVATE_KEY = lRsaKeys.getProperty("PrivateKey", PRIVATE_KEY);
        // Initializes the shared EncryptionUtilsRSA with these keys; later decryptB64Coded calls
        // use the no-argument getInstance and depend on this step having run first.
        EncryptionUtilsRSA.getInstance(PUBLIC_KEY, PRIVATE_KEY);
        dataSources = new ConcurrentHashMap<String, DataSource>();

        propertyFile = pPropertyFile;
        properties = CommonUtilities.getProperties(propertyFile);

        logger.info("*****************************************");
        logger.info("Loading property file " + propertyFile);
        Enumeration<Object> lKeys = properties.keys();
        while (lKeys.hasMoreElements()) {
            Object lKey = lKeys.nextElement();
            String lValue = properties.getProperty((String) lKey);
            // mask password values regardless of the key's casing
            if (lKey.toString().toLowerCase().indexOf(PASSWORD.toLowerCase()) >= 0) {
                logger.info(lKey + ":" + lValue.replaceAll(".", "*"));
            } else {
                logger.info(lKey + ":" + lValue);
            }
        }
        logger.info("*****************************************");

        this.useConnectionPool = CommonUtilities.getBooleanProperty(propertyFile, USE_CONNECTION_POOL, false);

        this.jdbcDriver = CommonUtilities.getProperty(propertyFile, JDBCDRIVER);
        this.connectionString = CommonUtilities.getProperty(propertyFile, CONNECTION_STRING);
        this.userName = CommonUtilities.getProperty(propertyFile, USERNAME);
        password = CommonUtilities.getProperty(propertyFile, PASSWORD);
        encryptedPassword = CommonUtilities.getBooleanProperty(propertyFile, ENCRYPTEDPASSWORD, false);
        if (encryptedPassword && CommonUtilities.hasValue(password)) {
            password = EncryptionUtilsRSA.getInstance().decryptB64Coded(password);
        }
        validateToken = CommonUtilities.getBooleanProperty(propertyFile, VALIDATETOKEN, false);
        createPool = CommonUtilities.getBooleanProperty(propertyFile, CREATE_POOL, false);
        // Must follow the reads above, because getConnection uses useConnectionPool, jdbcDriver,
        // connectionString, userName and the decrypted password.
        if (!useConnectionPool) {
            sequenceConnection = getConnection();
        }
        if (createPool) {
            // A null suffix reads the unsuffixed keys; if CreatePool is false the pool step is
            // skipped entirely and dataSource stays null.
            dataSource = createConnectionPool(null);
        }
        optimizeMessageSize = CommonUtilities.getBooleanProperty(propertyFile, OPTIMIZE_MESSAGE_SIZE, false);

        sequenceHash = new Hashtable<String, long[]>();
    }

    /**
     * Create a Hikari connection pool from the properties carrying the given suffix.
     */
    private DataSource createConnectionPool(String pSuffix) {
        // The suffix is appended to plain keys (MaxActive_RO) but prepended to prefixed ones
        // (_ROother.poolName, _ROdataSource.user).
        if (pSuffix == null) pSuffix = "";
        boolean lCreatePool = CommonUtilities.getBooleanProperty(propertyFile, CREATE_POOL + pSuffix, false);
        if (!lCreatePool) {
            return null;
        }
        String lUrl = CommonUtilities.getProperty(propertyFile, CONNECTION_URL + pSuffix);
        String lJdbcDriver = CommonUtilities.getProperty(propertyFile, JDBCDRIVER + pSuffix);
        String lConnectionString = CommonUtilities.getProperty(propertyFile, CONNECTION_STRING + pSuffix);
        String lUserName = CommonUtilities.getProperty(propertyFile, USERNAME + pSuffix);
        String lPassword = CommonUtilities.getProperty(propertyFile, PASSWORD + pSuffix);
        CommonUtilities.getProperty(propertyFile, DATASOURCE_NAME + pSuffix);
        boolean lEncryptedPassword = CommonUtilities.getBooleanProperty(propertyFile, ENCRYPTEDPASSWORD + pSuffix, false);
        String lHost = CommonUtilities.getProperty(propertyFile, HOST_STRING + pSuffix);
        int lPort = CommonUtilities.getIntProperty(propertyFile, PORT + pSuffix, 0);
        String lDatabaseName = CommonUtilities.getProperty(propertyFile, DATABASE_NAME + pSuffix);

        if (lEncryptedPassword && CommonUtilities.hasValue(lPassword)) {
            lPassword = EncryptionUtilsRSA.getInstance().decryptB64Coded(lPassword);
        }

        int lInitialSize = 0;
        int lMaxActive = 0;
        int lMaxIdle = 0;

        // The defaults are 100 maximum and 30 minimum idle.
        if (lCreatePool) {
            // Load pool parameters
            lInitialSize = CommonUtilities.getIntProperty(propertyFile, INITIAL_SIZE + pSuffix, 10);
            lMaxActive = CommonUtilities.getIntProperty(propertyFile, MAX_ACTIVE + pSuffix, 100);
            lMaxIdle = CommonUtilities.getIntProperty(propertyFile, MAX_IDLE + pSuffix, 30);
        }

        Properties lProperties = new Properties();
        if (properties != null) {
            // For suffix "" the key other.poolName becomes the Hikari property poolName; these go
            // through the HikariConfig constructor, so any of them that the setters below also set
            // (maximumPoolSize, minimumIdle, username, password, jdbcUrl) is overridden.
            String lOthPrefix = pSuffix + "other.";
            int lOthPrefxLen = lOthPrefix.length();
            Enumeration<Object> lKeysEnum = properties.keys();
            while (lKeysEnum.hasMoreElements()) {
                String lKey = (String) lKeysEnum.nextElement();
                if (lKey.startsWith(lOthPrefix)) {
                    lProperties.setProperty(lKey.substring(lOthPrefxLen), (String) properties.get(lKey));
                }
            }
        }

        HikariConfig lHikariConfig = new HikariConfig(lProperties);

        // A ConnectionString means a JDBC URL plus driver class. Without it, JdbcDriver is used as
        // a DataSource class name, configured either by its URL property or by Host, Port and
        // DBName.
        if (CommonUtilities.hasValue(lConnectionString)) {
            lHikariConfig.setJdbcUrl(lConnectionString);
            lHikariConfig.setDriverClassName(lJdbcDriver);
        } else {
            lHikariConfig.setDataSourceClassName(lJdbcDriver);
            if (CommonUtilities.hasValue(lUrl)) {
                lHikariConfig.addDataSourceProperty("URL", lUrl);
            } else {
                lHikariConfig.addDataSourceProperty("serverName", lHost);
                // The port defaults to 0, so the portNumber property is added only when a positive
                // Port is configured.
                if (lPort > 0) lHikariConfig.addDataSourceProperty("portNumber", lPort);
                lHikariConfig.addDataSourceProperty("databaseName", lDatabaseName);
            }
        }

        // With no MaxActive or MaxIdle keys these come from the defaults of 100 and 30 read above.
        lHikariConfig.setMaximumPoolSize(lMaxActive);
        lHikariConfig.setMinimumIdle(lMaxIdle);
        lHikariConfig.setUsername(lUserName);
        lHikariConfig.setPassword(lPassword);

        // defaults applied only when not configured through "other." properties
        if (!CommonUtilities.hasValue(CommonUtilities.getProperty(propertyFile, pSuffix + "other.registerMbeans"))) {
            lHikariConfig.setRegisterMbeans(true);
        }
        if (!CommonUtilities.hasValue(CommonUtilities.getProperty(propertyFile, pSuffix + "other.connectionTimeout"))) {
            lHikariConfig.setConnectionTimeout(5000);
        }
        if (!CommonUtilities.hasValue(CommonUtilities.getProperty(propertyFile, pSuffix + "other.validationTimeout"))) {
            lHikariConfig.setValidationTimeout(1000);
        }
        if (!CommonUtilities.hasValue(CommonUtilities.getProperty(propertyFile, pSuffix + "other.idleTimeout"))) {
            lHikariConfig.setIdleTimeout(600000);
        }
        if (!CommonUtilities.hasValue(CommonUtilities.getProperty(propertyFile, pSuffix + "other.maxLifetime"))) {
            lHikariConfig.setMaxLifetime(1800000);
        }
        if (!CommonUtilities.hasValue(CommonUtilities.getProperty(propertyFile, pSuffix + "other.leakDetectionThreshold"))) {
            lHikariConfig.setLeakDetectionThreshold(60000);
        }
        if (!CommonUtilities.hasValue(CommonUtilities.getProperty(propertyFile, pSuffix + "other.initializationFailFast"))) {
            lHikariConfig.setInitializationFailFast(false);
        }
        if (properties != null) {
            String lDSPrefix = pSuffix + "dataSource.";
            int lDsPrefxLen = lDSPrefix.length();
            Enumeration<Object> lKeysEnum = properties.keys();
            while (lKeysEnum.hasMoreElements()) {
                String lKey = (String) lKeysEnum.nextElement();
                if (lKey.startsWith(lDSPrefix)) {
                    // Added last, so a "dataSource." entry replaces a URL, serverName, portNumber
                    // or databaseName set above under the same name.
                    lHikariConfig.addDataSourceProperty(lKey.substring(lDsPrefxLen), (String) properties.get(lKey));
                }
            }
        }

        // Constructing HikariDataSource from a config starts the pool at once.
        HikariDataSource lHikariDataSource = new HikariDataSource(lHikariConfig);
        return lHikariDataSource;
    }


    /**
     * Uses the UseConnectionPool flag read in initialize; the suffixed overload instead rereads
     * its flag on every call.
     */
    public Connection getConnection() throws SQLException {
        if (useConnectionPool) {
            return getPoolConnection(null);
        }
        return getNormalConnection(jdbcDriver, connectionString, userName, password);
    }

    public Connection getConnection(String pSuffix) throws SQLException {
        boolean lUseConnectionPool = CommonUtilities.getBooleanProperty(propertyFile, USE_CONNECTION_POOL + pSuffix, false);
        if (lUseConnectionPool) {
            return getPoolConnection(pSuffix);
        } else {
            String lJdbcDriver = CommonUtilities.getProperty(propertyFile, JDBCDRIVER + pSuffix);
            String lConnectionString = CommonUtilities.getProperty(propertyFile, CONNECTION_STRING + pSuffix);
            String lUserName = CommonUtilities.getProperty(propertyFile, USERNAME + pSuffix);
            String lPassword = CommonUtilities.getProperty(propertyFile, PASSWORD + pSuffix);
            // Suffixed credentials are read and decrypted again on every call, so edits to the
            // loaded properties apply without a restart.
            boolean lEncryptedPassword = CommonUtilities.getBooleanProperty(propertyFile, ENCRYPTEDPASSWORD + pSuffix, false);
            if (lEncryptedPassword && CommonUtilities.hasValue(lPassword)) {
                lPassword = EncryptionUtilsRSA.getInstance().decryptB64Coded(lPassword);
            }
            return getNormalConnection(lJdbcDriver, lConnectionString, lUserName, lPassword);
        }
    }

    private Connection getNormalConnection(String pJdbcDriver, String pConnectionString,
                                           String pUserName, String pPassword) throws SQLException {
        Connection lConnection = null;
        try {
            // Loading the driver class lets it register itself with DriverManager; a missing class
            // becomes a SQLException that keeps only the message.
            Class.forName(pJdbcDriver);
            lConnection = DriverManager.getConnection(pConnectionString, pUserName, pPassword);
            return lConnection;
        } catch (ClassNotFoundException lClassNotFoundException) {
            logger.error("Problems in getting the database connection!!", lClassNotFoundException);
            throw new SQLException(lClassNotFoundException.getMessage());
        } catch (SQLException lSQLException) {
            logger.error("Problems in getting the database connection!!", lSQLException);
            throw lSQLException;
        }
    }

    private Connection getPoolConnection(String pSuffix) throws SQLException {
        String lDataSourceName = null;
        // A suffix selects its own pool, created on first use. A suffix without CreatePool yields
        // null here, is not cached, and is resolved through JNDI on each call.
        if (CommonUtilities.hasValue(pSuffix)) {
            DataSource lDataSource = dataSources.get(pSuffix);
            if (lDataSource == null) {
                lDataSource = createConnectionPool(pSuffix);
                if (lDataSource != null) {
                    DataSource lExisting = dataSources.putIfAbsent(pSuffix, lDataSource);
                    // Another thread stored a pool for this suffix first; the newly built one is
                    // closed and the stored one used, so each suffix ends up with a single open
                    // pool.
                    if (lExisting != null) {
                        ((HikariDataSource) lDataSource).close();
                        lDataSource = lExisting;
                    }
                }
            }
            if (lDataSource != null) {
                return lDataSource.getConnection();
            }
            lDataSourceName = CommonUtilities.getProperty(propertyFile, DATASOURCE_NAME + pSuffix);
        } else {
            if (dataSource != null) {
                return dataSource.getConnection();
            }
            lDataSourceName = CommonUtilities.getProperty(propertyFile, DATASOURCE_NAME);
        }

        // fall back to a container managed data source looked up through JNDI
        Connection lConnection = null;
        Context lInitialContext = null;
        Context lEnvContext = null;
        DataSource lDataSource = null;
        try {
            lInitialContext = new InitialContext();
            // Looks up the name from DataSourceName (plus suffix) under the java:/comp/env naming
            // context, which must exist in the runtime environment; naming errors are turned into
            // SQLException.
            lEnvContext = (Context) lInitialContext.lookup("java:/comp/env");
            lDataSource = (DataSource) lEnvContext.lookup(lDataSourceName);
            lConnection = lDataSource.getConnection();
        } catch (NamingException lNamingException) {
            logger.error("Problems in getting the database connection from pool!!", lNamingException);
            throw new SQLException(lNamingException.getMessage());
        }
        return lConnection;
    }

    /**
     * Builds a quoted SQL literal: null becomes the keyword NULL, and it's becomes 'it''s' because
     * each single quote is doubled.
     */
    public String formatString(String pString) {
        if (pString == null) {
            return new String("NULL");
        }
        // escape single quotes
        pString = CommonUtilities.replace(pString, "'", "''");
        return new String("'" + pString + "'");
    }

    /**
     * Picks the pattern from the runtime class name. java.sql.Timestamp keeps date, time and
     * milliseconds; java.sql.Time keeps only the time; any other Date keeps only the day. Each
     * result is wrapped in CONVERT(datetime, ...).
     */
    public String formatDate(Date pDate) {
        if (pDate == null) {
            return new String("NULL");
        }
        if (pDate.getClass().getName().endsWith("Timestamp")) {
            return "CONVERT(datetime,'" + FormatHelper.getDisplay("dd MMM yyyy HH:mm:ss.SSS", pDate) + "')";
        } else if (pDate.getClass().getName().endsWith("Time")) {
            return "CONVERT(datetime,'" + FormatHelper.getDisplay("HH:mm:ss.SSS", pDate) + "')";
        } else {
            return "CONVERT(datetime,'" + FormatHelper.getDisplay("dd MMM yyyy", pDate) + "')";
        }
    }

    public String truncDate(String pColumn) {
        // Casting a datetime to FLOAT gives days with the time of day as the fraction; FLOOR drops
        // the fraction, so 2.75 becomes 2, which casts back to midnight of that day.
        return "CAST(FLOOR(CAST(" + pColumn + " AS FLOAT))AS DATETIME)";
    }

    /**
     * Returns its input unchanged; a DBHandler subclass can override it.
     */
    public String formatSQL(String pString) {
        // Nothing to be done
        return pString;
    }

    /**
     * Returns the next number for an entity. Blocks are reserved from the NEXTVAL procedure and
     * handed out from sequenceHash until used up. Everything runs under the sequenceHash lock, so
     * only one thread at a time touches the cache or sequenceConnection.
     */
    public Long getUniqueNumber(Connection pConnection, String pEntityName) throws SQLException {
        synchronized (sequenceHash) {
            Connection lConnection = null;
            // In pooled mode a connection is borrowed even before the cache check, and on a cache
            // hit it is returned right after.
            if (useConnectionPool) {
                lConnection = getConnection();
            } else {
                lConnection = sequenceConnection;
            }
            long[] lValues = (long[]) sequenceHash.get(pEntityName);
            // A hit moves the counter within the reserved block; for example, a cached {100, 109}
            // hands out 101 through 109, and once lValues[0] equals lValues[1] the procedure is
            // called again.
            if (lValues != null && lValues[0] < lValues[1]) {
                lValues[0] += 1;
                if (useConnectionPool) {
                    try {
                        lConnection.close();
                    } catch (Exception ex) {
                    }
                }
                return new Long(lValues[0]);
            }
            String lSql = "{call NEXTVAL(?,?,?)}";
            CallableStatement lCallableStatement = null;
            for (int lPtr = 0; lPtr < 2; lPtr++) {
                boolean lReopened = false;
                try {
                    lCallableStatement = lConnection.prepareCall(lSql);
                    lCallableStatement.registerOutParameter(2, java.sql.Types.INTEGER);
                    lCallableStatement.registerOutParameter(3, java.sql.Types.INTEGER);

                    lCallableStatement.setString(1, pEntityName);
                    // Parameters 2 and 3 go in as 1 and are read back as outputs: the first number
                    // of the new block and the block size.
                    lCallableStatement.setInt(2, 1);
                    lCallableStatement.setInt(3, 1);
                    lCallableStatement.executeUpdate();

                    long lNextId = lCallableStatement.getInt(2);
                    long lIncBy = lCallableStatement.getInt(3);
                    // A block size of 10 from 100 is stored as {100, 109}; size 1 stores {n, n},
                    // so every later call goes back to the procedure.
                    lValues = new long[]{lNextId, lNextId + lIncBy - 1};
                    sequenceHash.put(pEntityName, lValues);
                    return new Long(lNextId);
                } catch (SQLException lSQLException) {
                    // The first failure closes the connection and opens a new one for a single
                    // retry, storing it as sequenceConnection when pooling is off; a second
                    // failure is rethrown.
                    if (lPtr == 0) {
                        try {
                            lConnection.close();
                        } catch (Exception ex) {
                        }
                        lConnection = getConnection();
                        lReopened = true;
                        if (!useConnectionPool) {
                            sequenceConnection = lConnection;
                        }
                    } else {
                        throw lSQLException;
                    }
                } finally {
                    if (lCallableStatement != null) {
                        try {
                            lCallableStatement.close();
                        } catch (Exception ex) {
                        }
                    }
                    // A connection reopened in the catch block is left open here so the retry can
                    // use it; the retry's own finally then returns it to the pool.
                    if (useConnectionPool && !lReopened) {
                        try {
                            lConnection.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same caching and retry as the two-argument version, calling NEXTVALNEW with a requested id
     * and step count. Both variants share sequenceHash, so while an entity's cached block has
     * numbers left, pRequestedId and pIncrementSteps are not used.
     */
    public Long getUniqueNumber(Connection pConnection, String pEntityName,
                                Long pRequestedId, Long pIncrementSteps) throws SQLException {
        synchronized (sequenceHash) {
            Connection lConnection = null;
            if (useConnectionPool) {
                lConnection = getConnection();
            } else {
                lConnection = sequenceConnection;
            }
            long[] lValues = (long[]) sequenceHash.get(pEntityName);
            if (lValues != null && lValues[0] < lValues[1]) {
                lValues[0] += 1;
                if (useConnectionPool) {
                    try {
                        lConnection.close();
                    } catch (Exception ex) {
                    }
                }
                return new Long(lValues[0]);
            }
            String lSql = "{call NEXTVALNEW(?,?,?,?,?)}";
            CallableStatement lCallableStatement = null;
            for (int lPtr = 0; lPtr < 2; lPtr++) {
                boolean lReopened = false;
                try {
                    lCallableStatement = lConnection.prepareCall(lSql);
                    lCallableStatement.registerOutParameter(4, java.sql.Types.INTEGER);
                    lCallableStatement.registerOutParameter(5, java.sql.Types.INTEGER);

                    // EntityName
                    lCallableStatement.setString(1, pEntityName);

                    // RequestedId
                    if (pRequestedId == null) {
                        lCallableStatement.setNull(2, java.sql.Types.INTEGER);
                    } else {
                        // intValue narrows the Long, so only values within the int range reach the
                        // procedure unchanged; null is sent as SQL NULL.
                        lCallableStatement.setInt(2, pRequestedId.intValue());
                    }

                    // IncrementSteps
                    if (pIncrementSteps == null) {
                        lCallableStatement.setNull(3, java.sql.Types.INTEGER);
                    } else {
                        lCallableStatement.setInt(3, pIncrementSteps.intValue());
                    }

                    // InitialValue
                    lCallableStatement.setInt(4, 1);
                    // IncrementBy
                    lCallableStatement.setInt(5, 1);

                    lCallableStatement.executeUpdate();

                    // Outputs arrive in parameters 4 and 5, which go in as 1; they are handled as
                    // in the two-argument version.
                    long lNextId = lCallableStatement.getInt(4);
                    long lIncBy = lCallableStatement.getInt(5);
                    lValues = new long[]{lNextId, lNextId + lIncBy - 1};
                    sequenceHash.put(pEntityName, lValues);
                    return new Long(lNextId);
                } catch (SQLException lSQLException) {
                    if (lPtr == 0) {
                        try {
                            lConnection.close();
                        } catch (Exception ex) {
                        }
                        lConnection = getConnection();
                        lReopened = true;
                        if (!useConnectionPool) {
                            sequenceConnection = lConnection;
                        }
                    } else {
                        throw lSQLException;
                    }
                } finally {
                    if (lCallableStatement != null) {
                        try {
                            lCallableStatement.close();
                        } catch (Exception ex) {
                        }
                    }
                    if (useConnectionPool && !lReopened) {
                        try {
                            lConnection.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            return null;
        }
    }

    public boolean isOptimizeMessageSize() {
        return optimizeMessageSize;
    }

    /**
     * Whether a session is validated by checking the token against the database.
     */
    public boolean isValidateToken() {
        return validateToken;
    }

    /**
     * Drops every cached block, so each entity's next call goes to the procedure and the rest of
     * its old block is never issued. Hashtable.clear locks the same monitor that the
     * getUniqueNumber methods hold, so it waits for any call in progress.
     */
    public void reloadSequences() {
        sequenceHash.clear();
    }

    static public void main(String[] pArgs) throws Exception {
    }
}
