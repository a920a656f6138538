/*
 * Holds the settings for one command: its name, target class, database connection name, log level,
 * context scope and several boolean access flags. Every flag starts false and the scope starts as
 * REQUEST, so a bare instance describes a request-scoped command with no extra access options. The
 * scope is kept as one int, set either directly or from its text form, and read back through the
 * three is...Context tests.
 */
package com.meltara.common.base;

public class CommandConfig
{
    /**
     * Scope codes held in commandType; the matching *_DESC strings are their text forms, read by
     * setCommandType(String).
     */
    public final static int REQUEST = 1;
    public final static int SESSION = 2;
    public final static int APPLICATON = 3;

    public static final String REQUEST_DESC = "REQUEST";
    
    public static final String SESSION_DESC = "SESSION";
    
    public static final String APPLICATON_DESC = "APPLICATON";
    
    /**
     * Log level codes; the constructor does not set logLevel, so it starts at 0, which equals
     * LOGLEVEL_NONE.
     */
    public static final int LOGLEVEL_NONE = 0;
    
    public static final int LOGLEVEL_REQUESTREPLY = 1;
    
  private String name;
  private String connectionName;
  private String className;
  private boolean loadOnStartup;
  private Class commandClass;
  private int logLevel;

  private boolean secure;
  private boolean getAccess;
  private boolean bypassSessionCheck;
  private boolean bypassSessionBindCheck;
  private boolean reAuth;
  
  private int commandType;

  public CommandConfig()
  {
      secure = false;
      getAccess = false;
      bypassSessionCheck = false;
      bypassSessionBindCheck = false;
      loadOnStartup = false;
      commandType = REQUEST;
      reAuth = false;
  }

  public String getClassName()
  {
    return className;
  }

  public void setClassName(String pClassName)
  {
    className = pClassName;
  }

  public String getConnectionName()
  {
    return connectionName;
  }

  public void setConnectionName(String pConnectionName)
  {
    connectionName = pConnectionName;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String pName)
  {
    name = pName;
  }
  
  public int getCommandType()
  {
      return commandType;
  }
  
  /**
   * Takes the code as given with no range check; any value other than 1, 2 or 3 makes all three
   * is...Context tests return false.
   */
  public void setCommandType(int pCommandType)
  {
      commandType = pCommandType;
  }
  
  /**
   * Matches the text without regard to case, so "session" and "Session" both give SESSION.
   * Anything that is neither REQUEST nor SESSION, including null or a misspelling, selects
   * APPLICATON rather than failing.
   */
  public void setCommandType(String pCommandType)
  {
      if (REQUEST_DESC.equalsIgnoreCase(pCommandType))
      {
          commandType = REQUEST;          
      }
      else if (SESSION_DESC.equalsIgnoreCase(pCommandType))
      {
              commandType = SESSION;
      }
      else
      {
              commandType = APPLICATON;
      }
  }
  
  public boolean isRequestContext()
  {
      if (commandType == REQUEST)
      {
          return true;
      }
      return false;
  }
  
  public boolean isSessionContext()
  {
      if (commandType == SESSION)
      {
          return true;
      }
      return false;
  }  
  
  public boolean isApplicationContext()
  {
      if (commandType == APPLICATON)
      {
          return true;
      }
      return false;
  }
  
  public boolean isLoadOnStartup()
  {
    return loadOnStartup;
  }

  public void setLoadOnStartup(boolean pLoadOnStartup)
  {
    loadOnStartup = pLoadOnStartup;
  }


  public Class getCommandClass()
  {
    return commandClass;
  }

  public void setCommandClass(Class pCommandClass)
  {
    commandClass = pCommandClass;
  }

  public boolean getSecure()
  {
    return secure;
  }

  public void setSecure(boolean pSecure)
  {
      secure = pSecure;
  }

  public boolean getGetAccess()
  {
    return getAccess;
  }

  public void setGetAccess(boolean pGetAccess)
  {
      getAccess = pGetAccess;
  }

  public boolean getBypassSessionCheck()
  {
    return bypassSessionCheck;
  }

   public void setBypassSessionCheck(boolean pBypassSessionCheck)
  {
    bypassSessionCheck = pBypassSessionCheck;
  }

  public boolean getBypassSessionBindCheck()
  {
    return bypassSessionBindCheck;
  }

   public void setBypassSessionBindCheck(boolean pBypassSessionBindCheck)
  {
    bypassSessionBindCheck = pBypassSessionBindCheck;
  }

  public boolean getReAuth()
  {
      return reAuth;
  }
  
  public void setReAuth(boolean pReAuth)
  {
      reAuth = pReAuth;
  }

  public int getLogLevel()
  {
      return logLevel;
  }
  
  public void setLogLevel(int pLogLevel)
  {
      logLevel = pLogLevel;
  }
  
  /**
   * Comma-joined summary; commandType appears as its number (for example 2), not as its text form,
   * and the boolean access flags are left out.
   */
  public String toString()
  {
      return name + "," + connectionName + "," + className + "," + commandType + "," + loadOnStartup + "," + logLevel;
  }
}
