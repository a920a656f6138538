/*
 * Keeps one process-wide registry of in-memory tables by name, with marks for which ones are
 * distributed and which are notify-only, plus an optional loader used for reloads and record
 * notifications. getInstance builds it once, either as this class or as a Handler subclass named
 * in the MemoryDB property file, and initialize then reads the remaining settings. A publisher and
 * a subscriber, both tagged with the instance's uniqueId, are created only when a JmsUrl is
 * configured. Reload, notify and ping operations act locally first and then go through
 * distributeRow, which does nothing when no publisher exists. MemoryIndex reads the
 * case-insensitivity setting through getInstance.
 */
package com.meltara.common.memdb;

import com.meltara.common.io.MQPublisher;
import com.meltara.common.io.MQSubscriber;
import com.meltara.common.utilities.CommonUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/*
	
    The instance of this class represents a single run time instance
    of XMemoryDB. 
 */
public class MemoryDBManager 
{
    public static Logger logger = Logger.getLogger( MemoryDBManager.class);
    
    /* Property Names */ 
    public static final String PROPERTY_FILE = "MemoryDB";
    /**
     * Each key below is looked up in the MemoryDB property file, and UniqueId is also checked as a
     * system property first.
     */
    public static final String HANDLER = "Handler";
    public static final String UNIQUEID = "UniqueId";
    public static final String JMSURL = "JmsUrl";
    public static final String CASEINSENSITIVE = "CaseInSensitive";

    /* The singleton instance */
    private static volatile MemoryDBManager theInstance = null;
    /* Set while initialize() runs, for calls made during initialization */
    private static MemoryDBManager pendingInstance = null;
    
    /**
     * Maps each registered name to its MemoryTable, and its monitor also guards every change to
     * distributedTables.
     */
    protected Hashtable tables;
    /**
     * Used as a set, with each name mapped to itself; because every drop removes from both maps,
     * its names stay a subset of the names in tables.
     */
    protected Hashtable distributedTables;
    /**
     * Values are either the table name itself or an INotificationHandler, and notifyRecord only
     * calls the value when it is a handler.
     */
    protected Hashtable notifyOnlyTables;
    
    /**
     * Both stay null unless a JmsUrl is configured.
     */
    private MQPublisher publisher;
    private MQSubscriber subscriber;
    
    private String uniqueId;
    private String jmsUrl;
    private boolean caseInsensitive;

	/**
	 * Used by reloadTable and notifyRecord, and stays null until setMemoryDBLoader is called;
	 * while it is null those two methods do nothing for tables that have no handler.
	 */
	protected IMemoryDBLoader memoryDBLoader;

    /**
     * Double-checked creation: the unsynchronized test skips the lock once an instance is
     * published, and volatile makes the fields set by initialize visible to threads that read it
     * there.
     */
    public static MemoryDBManager getInstance()
    {   
        if( theInstance == null)
            synchronized(MemoryDBManager.class)
            {
                // The pendingInstance test catches re-entry from the initializing thread, which
                // already holds the lock because Java monitors are reentrant.
                if( theInstance == null && pendingInstance == null)
                {
                    try
                    {
                    	MemoryDBManager lMemoryDBManager;
                        // Load the user defined memory db handler class, else create the default memorydb manager
                        String lClassName = CommonUtilities.getProperty( PROPERTY_FILE, HANDLER);
                        // A configured Handler must name a subclass with a public no-argument
                        // constructor; a missing class or failed cast reaches the catch below
                        // before anything is published, so null is returned and the next call
                        // tries again.
                        if (lClassName != null)
                        {
                            // Get an instance of the configured memory db handler class.
                        	lMemoryDBManager = (MemoryDBManager) Class.forName( lClassName).newInstance();                        
                        }
                        else
                        	lMemoryDBManager = new MemoryDBManager();

                        // Held as pending while initialize() runs, so a getInstance() call made during
                        // initialization returns this object instead of creating another. If
                        // initialize() throws, the instance stays published with whatever fields
                        // were set by then, and later calls do not retry.
                        pendingInstance = lMemoryDBManager;
                        try
                        {
                            lMemoryDBManager.initialize();
                        }
                        finally
                        {
                            theInstance = lMemoryDBManager;
                            pendingInstance = null;
                        }
                    }
                    catch( Exception lException)
                    {
                        logger.fatal( "Error while instantiating Memory DB Manager", lException);
                    }
                }
            }

        // During initialize the re-entering caller gets the pending object, and after a failure
        // before publishing both fields are null, so null is returned.
        return theInstance != null ? theInstance : pendingInstance;
    }

	public IMemoryDBLoader getMemoryDBLoader()
	{
		return memoryDBLoader;
	}

	public void setMemoryDBLoader(IMemoryDBLoader pMemoryDBLoader)
	{
		memoryDBLoader = pMemoryDBLoader;
	}

    private void initialize() throws Exception
    {
        tables = new Hashtable();
        distributedTables = new Hashtable();
        notifyOnlyTables = new Hashtable();
        // A missing CaseInSensitive setting defaults to false; MemoryIndex uses this flag to
        // decide which key values to uppercase.
        jmsUrl = CommonUtilities.getProperty( PROPERTY_FILE, JMSURL);
        caseInsensitive = CommonUtilities.getBooleanProperty( PROPERTY_FILE, CASEINSENSITIVE, false);

        // Look for uniqueId in the system properties
        uniqueId = System.getProperty( UNIQUEID);
        // System property not set, fall back on properties file
        if( uniqueId == null)
        {
	        uniqueId = CommonUtilities.getProperty( MemoryDBManager.PROPERTY_FILE, MemoryDBManager.UNIQUEID);
        }
        // If properties file not set as well, fall back on current time as unique id
        if( uniqueId == null)
        {
            uniqueId = "" + System.currentTimeMillis();
        }
        // The id tags both endpoints and their threads; for uniqueId node1 the threads are
        // Pub-node1 and Sub-node1.
        if(CommonUtilities.hasValue(jmsUrl))
        {
            publisher = new MQPublisher( jmsUrl, uniqueId);
            publisher.newThread( "Pub-" + uniqueId);
            subscriber = new MQSubscriber( jmsUrl, uniqueId);
            subscriber.newThread( "Sub-" + uniqueId);
        }
    }

    /**
     * With pForce, any entry under this table's name and its distributed mark are removed first,
     * and then a plain, non-distributed add follows.
     */
    public boolean addTable( MemoryTable pMemoryTable, boolean pForce)
    {
        if( pForce)
            dropTable( pMemoryTable);
        return addTable( pMemoryTable);
    }
    
    /**
     * Keyed by getTableName(); returns false and keeps the existing entry when the name is already
     * taken.
     */
    public boolean addTable( MemoryTable pMemoryTable)
    {
        boolean lAdded = false;
        synchronized( tables)
        {
            if( tables.containsKey( pMemoryTable.getTableName()) == false)
            {
                tables.put( pMemoryTable.getTableName(), pMemoryTable);
                lAdded = true;
            }
        }
        return lAdded;
    }

    public boolean addTable( String pName, MemoryTable pMemoryTable, boolean pForce)
    {
        if( pForce)
            dropTable( pName, pMemoryTable);
        return addTable( pName, pMemoryTable);
    }
    
    /**
     * Registers under pName, which may differ from the table's own name, so later lookups and
     * drops must use pName.
     */
    public boolean addTable( String pName, MemoryTable pMemoryTable)
    {
        boolean lAdded = false;
        synchronized( tables)
        {
            if( tables.containsKey( pName) == false)
            {
                tables.put( pName, pMemoryTable);
                lAdded = true;
            }
        }
        return lAdded;
    }
    
    /**
     * Only pName decides what is removed; pMemoryTable is not read.
     */
    public void dropTable( String pName, MemoryTable pMemoryTable)
    {
        synchronized( tables)
        {
            tables.remove( pName);
            distributedTables.remove( pName);
        }
    }
    
    /**
     * Unlike addTable with pForce, pForce here overwrites an existing entry in place rather than
     * dropping it first, and either way the name is marked distributed.
     */
    public boolean addDistributedTable( MemoryTable pMemoryTable, boolean pForce)
    {
        boolean lAdded = false;
        synchronized( tables)
        {
            if( pForce || tables.containsKey( pMemoryTable.getTableName()) == false)
            {
                tables.put( pMemoryTable.getTableName(), pMemoryTable);
                distributedTables.put( pMemoryTable.getTableName(), pMemoryTable.getTableName());
                lAdded = true;
            }
        }
        return lAdded;
    }
    
    public boolean addDistributedTable( MemoryTable pMemoryTable)
    {
        return addDistributedTable( pMemoryTable, false);
    }
    
    public void dropTable( MemoryTable pMemoryTable)
    {
        synchronized( tables)
        {
            tables.remove( pMemoryTable.getTableName());
            distributedTables.remove( pMemoryTable.getTableName());
        }
    }

    public void dropTable( String pTableName)
    {
        synchronized( tables)
        {
            tables.remove( pTableName);
            distributedTables.remove( pTableName);
        }
    }

    public MemoryTable getTable( String pTableName)
    {
        return (MemoryTable) tables.get( pTableName);
    }
    
    /**
     * The copy is taken under the lock, so later adds and drops do not change the returned array;
     * its order follows Hashtable iteration.
     */
    public String[] getAllTables()
    {
        String[] lTableNames;
        synchronized( tables)
        {
            lTableNames = (String[]) tables.keySet().toArray( new String[0]);
        }
        
        return lTableNames;
    }
    
    public boolean tableExists( MemoryTable pMemoryTable)
    {
        return tables.containsKey( pMemoryTable.getTableName());
    }
    
    public boolean isDistributed( String pTableName)
    {
        return distributedTables.containsKey( pTableName);
    }
    
    /**
     * Registering without a handler stores the name as the value, so notifyRecord passes such
     * tables on to the loader.
     */
    public void addToNotifyOnlyList( String pTableName)
    {
        notifyOnlyTables.put( pTableName, pTableName);
    }

    public void addToNotifyOnlyList( String pTableName, INotificationHandler pNotificationHandler)
    {
        notifyOnlyTables.put( pTableName, pNotificationHandler);
    }
    
    public boolean isInNotifyOnlyList( String pTableName)
    {
        return notifyOnlyTables.containsKey( pTableName);
    }
    
    public MemoryDBConnection getConnection()
    {
        return new MemoryDBConnection( this);
    }
    
    public void distributeRow( TransactionLogEntry pTransactionLogEntry)
    {
        if( publisher != null)
            publisher.addMessage( pTransactionLogEntry);
    }
    
    public boolean IsCaseInSensitive()
    {
    	return caseInsensitive;
    }
    
    /**
     * The entry carries no row, only the RELOAD_TABLE type and the table name.
     */
    public void sendReloadMessage( String pTableName)
    {
        TransactionLogEntry lTransactionLogEntry = new TransactionLogEntry( TransactionLogEntry.RELOAD_TABLE, 
                    pTableName, (IMemoryTableRow) null);
        
        distributeRow( lTransactionLogEntry);
    }
    
    public void ping()
    {
        StringBuilder lMessage = new StringBuilder();
        // Produces text such as "Request Id: node1|Request Time: " followed by the local time in
        // yyyyMMddHHmmss.SSS form.
        lMessage.append( "Request Id: ").append(uniqueId).append( "|")
        .append( "Request Time: ")
        .append(new SimpleDateFormat( "yyyyMMddHHmmss.SSS")
        .format( new Date( System.currentTimeMillis())));

        TransactionLogEntry lTransactionLogEntry = new TransactionLogEntry( TransactionLogEntry.PING_REQUEST, 
        "PING", lMessage.toString());
        logger.info( "Sending ping request " + lMessage.toString());
        distributeRow( lTransactionLogEntry);        
    }

    /**
     * Errors from the loader are logged and swallowed, so callers cannot tell a failed reload from
     * a successful one.
     */
    public void reloadTable( String pTableName)
    {
        try
        {
        	if (memoryDBLoader != null)
        		memoryDBLoader.loadTable(pTableName, true);
        }
        catch( Exception lException)
        {
            logger.error( "Error while reloading table " + pTableName, lException);
        }
    }

    /**
     * The local reload runs first, and the reload message is sent even if that reload failed,
     * since reloadTable does not throw.
     */
    public void reloadTableDistributed( String pTableName)
    {
        reloadTable( pTableName);
        sendReloadMessage( pTableName);
    }
    
    /**
     * A handler registered for the table takes precedence over the loader, and exceptions from
     * either are logged together with the record text.
     */
    public void notifyRecord( String pTableName, int pTransactionType, String pRecord)
    {
        try
        {
	        Object lObject;

	        lObject = notifyOnlyTables.get( pTableName);
	        if( lObject != null && lObject instanceof INotificationHandler)
	        {
	            INotificationHandler lNotificationHandler = (INotificationHandler) lObject;
	            lNotificationHandler.notifyRecord( pTableName, pTransactionType, pRecord);
	        }
	        else if(memoryDBLoader != null)
	        {
	        	memoryDBLoader.notifyRecord( pTableName, pTransactionType, pRecord);
	        }
        }
        catch( Exception lException)
        {
            logger.error( "Error while notifying record for " + pTableName + "\n" + pRecord, lException);
        }
    }
    
    /**
     * The published entry reuses the same transaction type, table name and record that were just
     * handled locally.
     */
    public void notifyRecordDistributed( String pTableName, int pTransactionType, String pRecord)
    {
        notifyRecord( pTableName, pTransactionType, pRecord);
        TransactionLogEntry lTransactionLogEntry = new TransactionLogEntry( pTransactionType, pTableName, pRecord);
        distributeRow( lTransactionLogEntry);
    }

    /**
     * Creates the singleton from the configured properties and opens one connection, which is then
     * discarded.
     */
    public static void main( String[] pArgs) throws Exception
    {
        MemoryDBManager lMemoryDBManager = getInstance();
        lMemoryDBManager.getConnection();
        
    }
    
}
