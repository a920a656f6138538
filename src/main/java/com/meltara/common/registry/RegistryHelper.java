/*
 * Serves typed configuration values from a registry held in three in-memory tables of nodes,
 * entries and entry values, which are loaded from the database when the singleton is built.
 * getInstance creates the singleton, fills the tables through initializeRegistry and registers it
 * for the reload notification; on that notification notifyRecord drops the tables and builds a
 * fresh instance. resetName stores each entry under its full dotted node path, so lookups take
 * names such as a.b.c. The typed getters all go through getValues (single and multi-value entries,
 * parsed once and kept on the entry bean) or getKeyedValues (key-value entries), and both turn
 * stored strings into objects with parseValue and parseStructure.
 */
package com.meltara.common.registry;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonConstants;
import com.meltara.common.memdb.INotificationHandler;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.registry.bean.RegistryEntryValueBean;
import com.meltara.common.registry.bean.RegistryNodeBean;
import com.meltara.common.registry.dao.RegistryEntryDAO;
import com.meltara.common.registry.dao.RegistryEntryValueDAO;
import com.meltara.common.registry.dao.RegistryNodeDAO;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import groovy.json.JsonSlurper;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Implements INotificationHandler so the memory database can tell it to reload the registry.
 */
public class RegistryHelper implements INotificationHandler {

  public static Logger logger = Logger.getLogger(RegistryHelper.class);
  /**
   * Bit flags tested against an entry's flags; both bits can be set, so a flags value of 3 makes
   * an entry both multi-value and key-value.
   */
  public static final int FLAG_MULTIVALUE = 1;
  public static final int FLAG_KEYVALUEPAIR = 2;
  /**
   * Separates field ids in a structure node's description, and key=value pairs inside a structure
   * value.
   */
  public static final String PAIR_SEPARATOR = "^";
  public static final String VALUE_SEPARATOR = "=";
  /**
   * Joins node names and the entry name into the qualified name used by the REName index.
   */
  public static final String NODE_SEPARATOR = ".";
  public static final String NOTIFICATION_RELOAD = "ReloadRegistry";
  /**
   * Volatile so that the unlocked null check in getInstance sees a fully built instance once the
   * field is set.
   */
  private static volatile RegistryHelper theInstance = null;
  /**
   * These formatters are shared by every caller; parseValue is synchronized because
   * SimpleDateFormat instances are not thread-safe.
   */
  private SimpleDateFormat dateTimeFormatter = new SimpleDateFormat();
  private SimpleDateFormat dateFormatter;
  private SimpleDateFormat timeFormatter;

  /**
   * Double-checked locking: the first caller builds and loads the registry inside the class lock,
   * and later callers return the stored instance without locking.
   */
  public static RegistryHelper getInstance() {
    if (theInstance == null) {
      synchronized (RegistryHelper.class) {
        if (theInstance == null) {
          RegistryHelper lRegistryHelper = new RegistryHelper();
          lRegistryHelper.initializeRegistry();
          MemoryDBManager.getInstance().addToNotifyOnlyList(NOTIFICATION_RELOAD, lRegistryHelper);
          // The instance is published only after its tables are loaded and it is registered, so
          // other threads never get a half-loaded registry.
          theInstance = lRegistryHelper;
        }
      }
    }
    return theInstance;
  }

  /**
   * Reads a JSON resource from the context class loader and parses it with Groovy's JsonSlurper.
   * It returns null when the resource is missing, the object is empty or anything fails, including
   * a top-level JSON array that cannot be cast to Map. The stream is closed in every case.
   */
  public static Map<String, Object> loadRegistrySettingsFromJson(String pJsonFile) {
    InputStream lInputStream = null;
    try {
      lInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(pJsonFile);
      if (lInputStream == null) {
        return null;
      }
      JsonSlurper lJsonSlurper = new JsonSlurper();
      Map<String, Object> lSettingsMap = (Map) lJsonSlurper.parse(lInputStream);
      if (lSettingsMap.isEmpty()) {
        return null;
      }
      return lSettingsMap;
    } catch (Exception lException) {
      return null;
    } finally {
      if (lInputStream != null) {
        try {
          lInputStream.close();
        } catch (Exception lException) {
        }
      }
    }
  }

  /**
   * Clears the singleton and drops all three tables under the same lock that getInstance uses, so
   * the next getInstance call reloads everything from the database.
   */
  public static void dropInstance() {
    synchronized (RegistryHelper.class) {
      theInstance = null;
      MemoryDBManager.getInstance().dropTable(RegistryNodeBean.ENTITY_NAME);
      MemoryDBManager.getInstance().dropTable(RegistryEntryBean.ENTITY_NAME);
      MemoryDBManager.getInstance().dropTable(RegistryEntryValueBean.ENTITY_NAME);
    }
  }

  /**
   * Date, time and date-time patterns come from the common default formats, so parsed registry
   * values follow the application-wide formats.
   */
  private RegistryHelper() {
    dateTimeFormatter.applyPattern(CommonConstants.DEFAULT_FORMATS_BEAN.getDateTimeFormat());
    dateFormatter = new SimpleDateFormat();
    dateFormatter.applyPattern(CommonConstants.DEFAULT_FORMATS_BEAN.getDateFormat());
    timeFormatter = new SimpleDateFormat();
    timeFormatter.applyPattern(CommonConstants.DEFAULT_FORMATS_BEAN.getTimeFormat());
  }

  @Override
  public void notifyRecord(String pTableName, int pTransactionType, String pRecord) {
    // A reload notification of any kind rebuilds the registry: the tables are dropped and a new
    // instance is loaded; the record contents are not read.
    dropInstance();
    getInstance();
  }

  /**
   * Nodes are loaded before entries because resetName looks up the node table while each entry is
   * being added. Each table is filled only when addDistributedTable accepts it as new; if it
   * already exists, its current rows are kept and no database read happens.
   */
  public void initializeRegistry() {
    Connection lConnection = null;
    try {
      lConnection = DBHelper.getInstance().getConnection();
      MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
      RegistryNodeDAO lRegistryNodeDAO = new RegistryNodeDAO();
      MemoryTable lMemoryTable = new MemoryTable(RegistryNodeBean.ENTITY_NAME, RegistryNodeBean.class);
      if (lMemoryDBManager.addDistributedTable(lMemoryTable)) {
        lRegistryNodeDAO.getMemoryTable(lConnection, lMemoryTable);
      }
      RegistryEntryDAO lRegistryEntryDAO = new RegistryEntryDAO();
      lMemoryTable = new MemoryTable(RegistryEntryBean.ENTITY_NAME, RegistryEntryBean.class);
      if (lMemoryDBManager.addDistributedTable(lMemoryTable)) {
        // Unique indexes on columns 0 and 1 serve lookups by id and by qualified name; the column
        // 2 index is non-unique because many entries share a node.
        lMemoryTable.addIndex("REId", true, new int[]{0});
        lMemoryTable.addIndex("REName", true, new int[]{1});
        lMemoryTable.addIndex("RERNId", false, new int[]{2});
        // Only rows whose record version is above zero are loaded.
        CommonCollection lCollection = lRegistryEntryDAO.findCollection(lConnection, "SELECT * FROM registryentries WHERE RERecordVersion > 0");
        int lSize = lCollection.size();
        for (int lPtr = 0; lPtr < lSize; lPtr++) {
          RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean) lCollection.getBean(lPtr);
          // The name is qualified before the row is added, so the unique REName index holds full
          // dotted paths rather than bare entry names.
          resetName(lRegistryEntryBean);
          lMemoryTable.addRow(lRegistryEntryBean);
        }
      }
      RegistryEntryValueDAO lRegistryEntryValueDAO = new RegistryEntryValueDAO();
      lMemoryTable = new MemoryTable(RegistryEntryValueBean.ENTITY_NAME, RegistryEntryValueBean.class);
      if (lMemoryDBManager.addDistributedTable(lMemoryTable)) {
        // Values are indexed by their entry id, non-uniquely, because a multi-value or key-value
        // entry owns many value rows.
        lMemoryTable.addIndex("REVREId", false, new String[]{"REVREId"});
        lRegistryEntryValueDAO.getMemoryTable(lConnection, lMemoryTable);
      }
    } catch (Exception lException) {
      // A failure is only logged; getInstance still publishes the instance with whatever tables
      // were loaded before the error.
      logger.error("Error while initializing registry database", lException);
    } finally {
      try {
        if (lConnection != null) {
          lConnection.close();
        }
      } catch (SQLException lSQLException) {
        logger.error("Error while closing connection", lSQLException);
      }
    }
  }

  // Prefixes the entry name with the names of all its parent nodes
  public void resetName(RegistryEntryBean pRegistryEntryBean) throws Exception {
    MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
    MemoryTable lMemoryTable = lMemoryDBManager.getTable(RegistryNodeBean.ENTITY_NAME);
    String lNewName = pRegistryEntryBean.getName();
    Long[] lNodeId = new Long[]{pRegistryEntryBean.getRnId()};
    // The loop walks up through parent ids until a node has no parent or cannot be found. For
    // example, entry eodsqls under node eod, whose parent server has no parent, becomes
    // server.eod.eodsqls.
    while (lNodeId[0] != null) {
      RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) lMemoryTable.selectSingleRow(RegistryNodeBean.f_Id, lNodeId);
      if (lRegistryNodeBean == null) {
        break;
      }
      lNewName = lRegistryNodeBean.getName() + NODE_SEPARATOR + lNewName;
      lNodeId[0] = lRegistryNodeBean.getParentId();
    }
    pRegistryEntryBean.setName(lNewName);
  }

  /**
   * Returns a key-to-value map for an entry flagged as key-value. It returns null when the entry
   * is missing, lacks the key-value flag, or the value table returns no rows. A map already held
   * by the bean is returned as is.
   */
  public HashMap getKeyedValues(String pEntryName, long pDataType) {
    RegistryEntryBean lRegistryEntryBean = null;
    MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
    MemoryTable lMemoryTable = lMemoryDBManager.getTable(RegistryEntryBean.ENTITY_NAME);
    HashMap lKeyedValues = null;
    try {
      lRegistryEntryBean = (RegistryEntryBean) lMemoryTable.selectSingleRow("REName", new String[]{pEntryName});
      if (lRegistryEntryBean != null) {
        lKeyedValues = lRegistryEntryBean.getKeyedValues();
        if (lKeyedValues == null && isKeyValuePair(lRegistryEntryBean)) {
          lMemoryTable = lMemoryDBManager.getTable(RegistryEntryValueBean.ENTITY_NAME);
          Vector lEntryValues = lMemoryTable.selectRow("REVREId", new Long[]{lRegistryEntryBean.getId()});
          if (lEntryValues != null) {
            lKeyedValues = new HashMap();
            for (int lPtr = 0; lPtr < lEntryValues.size(); lPtr++) {
              RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) lEntryValues.get(lPtr);
              // Structure entries parse each value against the entry's structure node; all other
              // entries parse with the caller's pDataType rather than the entry's own type.
              if (lRegistryEntryBean.getDatatType().equals(RegistryEntryBean.DATATTYPE_STRUCTURE_LONG)) {
                lKeyedValues.put(lRegistryEntryValueBean.getKey(), parseStructure(lRegistryEntryValueBean.getValue(), lRegistryEntryBean.getStructureRnId()));
              } else {
                lKeyedValues.put(lRegistryEntryValueBean.getKey(), parseValue(lRegistryEntryValueBean.getValue(), pDataType));
              }
            }
            return lKeyedValues;
          }
        }
      }
    } catch (Exception lException) {
      logger.error("Error while getting registryentrybean", lException);
    }
    return lKeyedValues;
  }

  /**
   * Returns the parsed values of an entry as an array typed for pDataType, so callers can cast it
   * to String[], Long[] and so on. The first successful parse is stored on the bean with
   * setParsedValues, and later calls return that stored array whatever pDataType they pass.
   */
  public Object[] getValues(String pEntryName, long pDataType) {
    RegistryEntryBean lRegistryEntryBean = null;
    MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
    MemoryTable lMemoryTable = lMemoryDBManager.getTable(RegistryEntryBean.ENTITY_NAME);
    Object[] lValues = null;
    try {
      lRegistryEntryBean = (RegistryEntryBean) lMemoryTable.selectSingleRow("REName", new String[]{pEntryName});
      if (lRegistryEntryBean != null) {
        lValues = lRegistryEntryBean.getParsedValues();
        if (lValues == null) {
          // Multi-value entries read their values from the value table; single-value entries use
          // the entry's own value column.
          if (isMultiValue(lRegistryEntryBean)) {
            lMemoryTable = lMemoryDBManager.getTable(RegistryEntryValueBean.ENTITY_NAME);
            Vector lEntryValues = lMemoryTable.selectRow("REVREId", new Long[]{lRegistryEntryBean.getId()});
            if (lEntryValues != null) {
              // Sorting relies on the natural ordering of the value beans, so list results keep a
              // stable order between calls.
              Collections.sort(lEntryValues);
              // Structure entries always yield HashMap[], one map per value row, whatever
              // pDataType asks for.
              if (lRegistryEntryBean.getDatatType().equals(RegistryEntryBean.DATATTYPE_STRUCTURE_LONG)) {
                lValues = new HashMap[lEntryValues.size()];
              } else {
                lValues = getObjectArray(pDataType, lEntryValues.size());
              }
              for (int lPtr = 0; lPtr < lValues.length; lPtr++) {
                RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) lEntryValues.get(lPtr);
                if (lRegistryEntryBean.getDatatType().equals(RegistryEntryBean.DATATTYPE_STRUCTURE_LONG)) {
                  lValues[lPtr] = parseStructure(lRegistryEntryValueBean.getValue(), lRegistryEntryBean.getStructureRnId());
                } else {
                  lValues[lPtr] = parseValue(lRegistryEntryValueBean.getValue(), pDataType);
                }
              }
            }
          } else {
            if (lRegistryEntryBean.getDatatType().equals(RegistryEntryBean.DATATTYPE_STRUCTURE_LONG)) {
              lValues = new HashMap[1];
              lValues[0] = parseStructure(lRegistryEntryBean.getValue(), lRegistryEntryBean.getStructureRnId());
            } else {
              // A single value still comes back as a one-element array, so single and list getters
              // share this path.
              lValues = getObjectArray(pDataType, 1);
              lValues[0] = parseValue(lRegistryEntryBean.getValue(), pDataType);
            }
          }
          lRegistryEntryBean.setParsedValues(lValues);
        }
      }
    } catch (Exception lException) {
      logger.error("Error while getting registryentrybean", lException);
    }
    // For a missing entry, or one that failed to load, a one-element array holding null is
    // returned, so getString and the like yield null instead of failing. getObjectArray has no
    // array for the structure type, so in that case the result stays null.
    if (lValues == null) {
      lValues = getObjectArray(pDataType, 1);
      if (lValues != null) {
        lValues[0] = null;
      }
    }
    return lValues;
  }

  /**
   * Date, time and date-time values are held as Long milliseconds, so these types get Long arrays;
   * any other type, the structure type among them, returns null.
   */
  private Object[] getObjectArray(long pDataType, int pSize) {
    Object[] lObjectArray = null;
    if (pDataType == RegistryEntryBean.DATATTYPE_STRING) {
      lObjectArray = new String[pSize];
    } else if (pDataType == RegistryEntryBean.DATATTYPE_LONG) {
      lObjectArray = new Long[pSize];
    } else if (pDataType == RegistryEntryBean.DATATTYPE_DOUBLE) {
      lObjectArray = new Double[pSize];
    } else if (pDataType == RegistryEntryBean.DATATTYPE_DATE) {
      lObjectArray = new Long[pSize];
    } else if (pDataType == RegistryEntryBean.DATATTYPE_TIME) {
      lObjectArray = new Long[pSize];
    } else if (pDataType == RegistryEntryBean.DATATTYPE_DATETIME) {
      lObjectArray = new Long[pSize];
    } else if (pDataType == RegistryEntryBean.DATATTYPE_BOOLEAN) {
      lObjectArray = new Boolean[pSize];
    }
    return lObjectArray;
  }

  /**
   * Builds one structure map from a value such as host=db1^port=5432, whose fields are listed as
   * entry ids in the node's description, e.g. 11^12. If entry 11 ends in .host with a string type
   * and entry 12 ends in .port with a long type, the result is host mapped to "db1" and port
   * mapped to 5432L.
   */
  private HashMap parseStructure(String pValue, Long pNodeId) {
    try {
      HashMap lStructure = new HashMap();
      MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
      MemoryTable lMemoryTable = lMemoryDBManager.getTable(RegistryNodeBean.ENTITY_NAME);
      MemoryTable lRegistryEntryTable = lMemoryDBManager.getTable(RegistryEntryBean.ENTITY_NAME);
      RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) lMemoryTable.selectSingleRow(RegistryNodeBean.f_Id, new Long[]{pNodeId});
      // The node description lists the entry ids of the structure fields
      String[] lStructureFields = CommonUtilities.splitString(lRegistryNodeBean.getDescription(), PAIR_SEPARATOR);
      String[] lValues = CommonUtilities.splitString(pValue, PAIR_SEPARATOR);
      for (int lPtr = 0; lPtr < lValues.length; lPtr++) {
        // An element without "=" (e.g. a "^" typed inside a value) is skipped.
        int lPos = lValues[lPtr].indexOf(VALUE_SEPARATOR);
        if (lPos < 0) {
          continue;
        }
        // The split is at the first =, so a value may itself contain = characters.
        lStructure.put(lValues[lPtr].substring(0, lPos), lValues[lPtr].substring(lPos + 1));
      }
      // Each field listed in the node is re-parsed with its own entry's data type, keyed by the
      // last segment of its qualified name. A field missing from the value is stored as null, and
      // keys not listed in the node stay raw strings.
      for (int lPtr = 0; lPtr < lStructureFields.length; lPtr++) {
        RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean) lRegistryEntryTable.selectSingleRow("REId", new Long[]{new Long(lStructureFields[lPtr])});
        int lPos = lRegistryEntryBean.getName().lastIndexOf(NODE_SEPARATOR);
        String lKey = lRegistryEntryBean.getName().substring(lPos + 1);
        lStructure.put(lKey, parseValue((String) lStructure.get(lKey), lRegistryEntryBean.getDatatType()));
      }
      return lStructure;
    } catch (Exception lException) {
      // Any failure, such as a missing node or a non-numeric field id, discards the whole
      // structure and returns null.
      logger.error("Error in parseStructure", lException);
      return null;
    }
  }

  public synchronized Object parseValue(String pValue, long pDataType) {
    Object lObjValue = null;
    try {
      // Empty or absent text gives null for every data type.
      if (!CommonUtilities.hasValue(pValue)) {
        return lObjValue;
      }
      if (pDataType == RegistryEntryBean.DATATTYPE_STRING) {
        lObjValue = pValue;
      } else if (pDataType == RegistryEntryBean.DATATTYPE_LONG) {
        lObjValue = new Long(pValue);
      } else if (pDataType == RegistryEntryBean.DATATTYPE_DOUBLE) {
        lObjValue = new Double(pValue);
      } else if (pDataType == RegistryEntryBean.DATATTYPE_DATETIME) {
        // Parsing with a ParsePosition returns null on text that does not match instead of
        // throwing, so an unparseable date leaves the result null.
        Date lDate = dateTimeFormatter.parse(pValue, new ParsePosition(0));
        if (lDate != null) {
          lObjValue = new Long(lDate.getTime());
        }
      } else if (pDataType == RegistryEntryBean.DATATTYPE_DATE) {
        Date lDate = dateFormatter.parse(pValue, new ParsePosition(0));
        if (lDate != null) {
          lObjValue = new Long(lDate.getTime());
        }
      } else if (pDataType == RegistryEntryBean.DATATTYPE_TIME) {
        // The text is parsed in the IST zone and 5h30m (19,800,000 ms) is then added. For 00:00,
        // which is read as 1 Jan 1970 at -19,800,000 ms, this gives 0, so the result counts
        // milliseconds from midnight.
        timeFormatter.setTimeZone(TimeZone.getTimeZone("IST"));
        Date lDate = timeFormatter.parse(pValue, new ParsePosition(0));
        if (lDate != null) {
          lObjValue = new Long(lDate.getTime() + (5 * 3600 * 1000) + (30 * 60 * 1000));
        }
      } else if (pDataType == RegistryEntryBean.DATATTYPE_BOOLEAN) {
        // Y and TRUE in any case, or exactly 1, give true; every other non-empty text gives false,
        // never null.
        lObjValue = new Boolean(pValue.equalsIgnoreCase("Y") || pValue.equalsIgnoreCase("TRUE") || pValue.equals("1"));
      } else {
        lObjValue = null;
      }
    } catch (Exception lException) {
      // A number that will not parse is logged and yields null rather than an exception.
      logger.error("Error in parseValue", lException);
    }
    return lObjValue;
  }

  public boolean isMultiValue(RegistryEntryBean pRegistryEntryBean) {
    // Checks bit 1 of the flags; getValues uses it to choose between the value table and the
    // entry's own value.
    if ((pRegistryEntryBean.getFlags().intValue() & FLAG_MULTIVALUE) > 0) {
      return true;
    }
    return false;
  }

  public boolean isKeyValuePair(RegistryEntryBean pRegistryEntryBean) {
    // Checks bit 2 of the flags; getKeyedValues builds a map only when it is set.
    if ((pRegistryEntryBean.getFlags().intValue() & FLAG_KEYVALUEPAIR) > 0) {
      return true;
    }
    return false;
  }

  public String getString(String pEntryName) {
    String[] lValues = (String[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_STRING);
    // The cast holds because getValues returns String[] for the string type, and the null-holding
    // fallback makes this return null for a missing entry.
    if (lValues.length > 0) {
      return lValues[0];
    }
    return null;
  }

  public String[] getStringList(String pEntryName) {
    String[] lValues = (String[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_STRING);
    return lValues;
  }

  public HashMap getStringHash(String pEntryName) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_STRING);
    return lMap;
  }

  /**
   * Returns null when the entry has no keyed values, and also when the key is absent from the map.
   */
  public String getStringUsingKey(String pEntryName, String pKey) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_STRING);
    if (lMap == null) {
      return null;
    }
    return (String) lMap.get(pKey);
  }

  public Long getLong(String pEntryName) {
    Long[] lValues = (Long[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_LONG);
    if (lValues.length > 0) {
      return lValues[0];
    }
    return null;
  }

  public Long[] getLongList(String pEntryName) {
    Long[] lValues = (Long[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_LONG);
    return lValues;
  }

  public HashMap getLongHash(String pEntryName) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_LONG);
    return lMap;
  }

  public Long getLongUsingKey(String pEntryName, String pKey) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_LONG);
    if (lMap == null) {
      return null;
    }
    return (Long) lMap.get(pKey);
  }

  /**
   * Goes through getValues with the double type, so the array is Double[] unless another type was
   * parsed and stored on this entry first.
   */
  public Double getDouble(String pEntryName) {
    Double[] lValues = (Double[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_DOUBLE);
    if (lValues.length > 0) {
      return lValues[0];
    }
    return null;
  }

  public Double[] getDoubleList(String pEntryName) {
    Double[] lValues = (Double[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_DOUBLE);
    return lValues;
  }

  public HashMap getDoubleHash(String pEntryName) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_DOUBLE);
    return lMap;
  }

  public Double getDoubleUsingKey(String pEntryName, String pKey) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_DOUBLE);
    if (lMap == null) {
      return null;
    }
    return (Double) lMap.get(pKey);
  }

  /**
   * The result is epoch milliseconds parsed with the default date-time pattern.
   */
  public Long getDateTime(String pEntryName) {
    Long[] lValues = (Long[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_DATETIME);
    if (lValues.length > 0) {
      return lValues[0];
    }
    return null;
  }

  public Long[] getDateTimeList(String pEntryName) {
    Long[] lValues = (Long[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_DATETIME);
    return lValues;
  }

  public HashMap getDateTimeHash(String pEntryName) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_DATETIME);
    return lMap;
  }

  public Long getDateTimeUsingKey(String pEntryName, String pKey) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_DATETIME);
    if (lMap == null) {
      return null;
    }
    return (Long) lMap.get(pKey);
  }

  public Long getDate(String pEntryName) {
    Long[] lValues = (Long[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_DATE);
    if (lValues.length > 0) {
      return lValues[0];
    }
    return null;
  }

  public Long[] getDateList(String pEntryName) {
    Long[] lValues = (Long[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_DATE);
    return lValues;
  }

  public HashMap getDateHash(String pEntryName) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_DATE);
    return lMap;
  }

  public Long getDateUsingKey(String pEntryName, String pKey) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_DATE);
    if (lMap == null) {
      return null;
    }
    return (Long) lMap.get(pKey);
  }

  /**
   * The result is milliseconds from midnight, as worked out in parseValue.
   */
  public Long getTime(String pEntryName) {
    Long[] lValues = (Long[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_TIME);
    if (lValues.length > 0) {
      return lValues[0];
    }
    return null;
  }

  public Long[] getTimeList(String pEntryName) {
    Long[] lValues = (Long[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_TIME);
    return lValues;
  }

  public HashMap getTimeHash(String pEntryName) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_TIME);
    return lMap;
  }

  public Long getTimeUsingKey(String pEntryName, String pKey) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_TIME);
    if (lMap == null) {
      return null;
    }
    return (Long) lMap.get(pKey);
  }

  public Boolean getBoolean(String pEntryName) {
    Boolean[] lValues = (Boolean[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_BOOLEAN);
    if (lValues.length > 0) {
      return lValues[0];
    }
    return null;
  }

  /**
   * The default applies only when the entry is missing or its value is empty; unrecognised text
   * gives false, not the default.
   */
  public boolean getBooleanValue(String pEntryName, boolean pDefaultValue) {
    Boolean[] lValues = (Boolean[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_BOOLEAN);
    if (lValues.length > 0 && lValues[0] != null) {
      return lValues[0];
    }
    return pDefaultValue;
  }

  public Boolean[] getBooleanList(String pEntryName) {
    Boolean[] lValues = (Boolean[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_BOOLEAN);
    return lValues;
  }

  public HashMap getBooleanHash(String pEntryName) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_BOOLEAN);
    return lMap;
  }

  public Boolean getBooleanUsingKey(String pEntryName, String pKey) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_BOOLEAN);
    if (lMap == null) {
      return null;
    }
    return (Boolean) lMap.get(pKey);
  }

  /**
   * The null check is needed because getValues returns null for the structure type when the entry
   * is missing.
   */
  public HashMap getStructure(String pEntryName) {
    HashMap[] lValues = (HashMap[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_STRUCTURE);
    if (lValues != null && lValues.length > 0) {
      return lValues[0];
    }
    return null;
  }

  public HashMap[] getStructureList(String pEntryName) {
    HashMap[] lValues = (HashMap[]) getValues(pEntryName, RegistryEntryBean.DATATTYPE_STRUCTURE);
    return lValues;
  }

  public HashMap getStructureHash(String pEntryName) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_STRUCTURE);
    return lMap;
  }

  public HashMap getStructureUsingKey(String pEntryName, String pKey) {
    HashMap lMap = getKeyedValues(pEntryName, RegistryEntryBean.DATATTYPE_STRUCTURE);
    if (lMap == null) {
      return null;
    }
    return (HashMap) lMap.get(pKey);
  }

  /**
   * Builds the registry from the database and reads one structure list by its qualified name.
   */
  public static void main(String[] pArgs) throws Exception {
    RegistryHelper lRegistryHelper = RegistryHelper.getInstance();
    lRegistryHelper.getStructureList("server.eod.eodsqls");
  }
}
