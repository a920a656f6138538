/*
 * Carries the state of one command run: the request, the response built for it, the message
 * sender, the command's configuration, the servlet objects and the logged-in user. Database and
 * in-memory database connections are opened lazily on first request and then reused for the rest
 * of the run, so every caller in the same run shares one connection of each kind. The response is
 * created empty in the constructor, and the other fields stay null until set.
 */
package com.meltara.common.base;

import com.meltara.common.io.IMessageSender;
import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommandContext
{
  private CommandConfig commandConfig;
  private CommandRequest commandRequest;
  private IMessageSender messageSender;
  private CommandResponse commandResponse;
  private Connection connection;
  private MemoryDBConnection memoryDBConnection;
  private HttpServletResponse servletResponse;
  private HttpServletRequest servletRequest;
  private IUserBean loggedInUserBean;

  public CommandContext(CommandRequest pCommandRequest,
                        IMessageSender pMessageSender)
  {
    commandRequest = pCommandRequest;
    messageSender = pMessageSender;
    commandResponse = new CommandResponse();
  }

  public CommandConfig getCommandConfig()
  {
    return commandConfig;
  }

  public void setCommandConfig(CommandConfig pCommandConfig)
  {
    commandConfig = pCommandConfig;
  }

  /**
   * Returns null until getConnection or setConnection has supplied a connection, so callers can
   * tell whether one was ever opened.
   */
  public Connection getConnectionWithoutCreating()
  {
    return connection;
  }


  public void setConnection(Connection pConnection)
  {
    connection = pConnection;
  }

  /**
   * Opens a connection from the shared MemoryDBManager on the first call and returns that same
   * connection on every later call.
   */
  public MemoryDBConnection getMemoryDBConnection()
  {
      if (memoryDBConnection == null)
      {
          memoryDBConnection = MemoryDBManager.getInstance().getConnection();
      }
      return memoryDBConnection;
  }
  
  public MemoryDBConnection getMemoryDBConnectionWithoutCreating()
  {
      return memoryDBConnection;
  }
  
  public void setMemoryDBConnection(MemoryDBConnection pMemoryDBConnection)
  {
      memoryDBConnection = pMemoryDBConnection;
  }
  
  public CommandRequest getCommandRequest()
  {
    return commandRequest;
  }

  public void setCommandRequest(CommandRequest pCommandRequest)
  {
    commandRequest = pCommandRequest;
  }

  public CommandResponse getCommandResponse()
  {
    return commandResponse;
  }

  public void setCommandResponse(CommandResponse pCommandResponse)
  {
    commandResponse = pCommandResponse;
  }

  /**
   * These pass through to the request object, so they need a non-null commandRequest;
   * setSessionKey changes the request itself.
   */
  public String getCommandName()
  {
    return commandRequest.getCommandName();
  }

  public String getSessionKey()
  {
    return commandRequest.getSessionKey();
  }
  
  public void setSessionKey(String pSessionKey)
  {
      commandRequest.setSessionKey(pSessionKey);
  }

  public IMessageSender getMessageSender()
  {
    return messageSender;
  }

  public HttpServletResponse getServletResponse()
  {
    return servletResponse;
  }
  
  public void setServletResponse(HttpServletResponse pServletResponse)
  {
      servletResponse = pServletResponse;
  }
  
  public HttpServletRequest getServletRequest()
  {
    return servletRequest;
  }
  
  public void setServletRequest(HttpServletRequest pServletRequest)
  {
      servletRequest = pServletRequest;
  }

  public IUserBean getLoggedInUserBean()
  {
      return loggedInUserBean;
  }
  
  public void setLoggedInUserBean(IUserBean pUserBean)
  {
      loggedInUserBean = pUserBean;
  }
  
  /**
   * Opens a connection only when none is held: the default one if the config names none, otherwise
   * the named one, so commandConfig must be set first. Auto-commit is decided once, at opening:
   * off when the given command says it needs a transaction, on when it does not or when
   * pBaseCommand is null. A connection handed in through setConnection is returned as it is, with
   * its auto-commit untouched.
   */
  public Connection getConnection(BaseCommand pBaseCommand) throws SQLException
  {
    if (connection == null)
    {
        if (commandConfig.getConnectionName() == null)
        {
            connection = DBHelper.getInstance().getConnection();
        }
        else
        {
            connection = DBHelper.getInstance().getConnection(commandConfig.getConnectionName());
        }
        
        if (pBaseCommand != null && pBaseCommand.isTransactionRequired(this))
        {
            connection.setAutoCommit(false);
        }
        else
        {
            connection.setAutoCommit(true);
        }
    }
    return connection;
  }
}
