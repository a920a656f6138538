/*
 * Reads command definitions from an XML resource on the classpath into a map keyed by command
 * name, and runs each request through them. For each request it creates or reuses a command group
 * instance at request, session or application scope, applies login, access, re-authentication and
 * HTTP method checks, calls the command, and then commits or rolls back the JDBC and memory-DB
 * work. One shared instance is built lazily by getInstance or replaced wholesale by refresh, and
 * both run initCommandCache before the instance is published. Per-session command counters are
 * also kept here.
 */
package com.meltara.common.base;

import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.user.AuthenticationHandler;
import com.meltara.common.user.ReAuthHandler;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.LoginHistoryBean;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

// This class is used to maintain cache of command manager and command groups
public class CommandCache {
	public static Logger logger = Logger.getLogger(CommandCache.class);

	/**
	 * Default classpath resource name, used when the CONFIGXML system property is blank.
	 */
	public static final String CONFIG_XML = "config.xml";
	/**
	 * Element and attribute names matched in the config XML: commandGroup elements carry
	 * className, commandType, loadOnStartup and connectionName, and their command and param
	 * children carry the per-command flags and group parameters.
	 */
	public static final String CLASS_NAME = "className";
	public static final String CONNECTION_NAME = "connectionName";
	public static final String LOAD_ON_STARTUP = "loadOnStartup";
	public static final String COMMAND_TYPE = "commandType";
	public static final String SETTINGS = "settings";
	public static final String SETTING_NAME = "name";
	public static final String SETTING_VALUE = "value";
	public static final String SETTING_REAUTHHANDLER = "reauthHandler";
	public static final String COMMAND_GROUP = "commandGroup";
	public static final String COMMAND = "command";
	public static final String COMMAND_NAME = "commandName";
	public static final String LOG_LEVEL = "logLevel";
	public static final String SECURE_ACCESS = "secure";
	public static final String GET_ACCESS = "get";
	public static final String BYPASS_SESSIONCHECK = "bypassSessionCheck";
	/**
	 * getNamedItem matches case-sensitively, so the attribute must be written in exactly this
	 * lowercase form.
	 */
	public static final String BYPASS_SESSION_BIND_CHECK = "bypasssessionbindcheck";
	public static final String REAUTH = "reAuth";
	public static final String PARAM = "param";
	public static final String PARAM_NAME = "paramName";
	public static final String PARAM_VALUE = "paramValue";

	/**
	 * Volatile so the unlocked null check in getInstance sees a fully initialized cache published
	 * by another thread.
	 */
	private static volatile CommandCache theInstance;
	/**
	 * Holds the cache while initCommandCache runs under the class lock, so a reentrant getInstance
	 * call on the same thread gets this half-built instance instead of recursing; other threads
	 * wait on the lock.
	 */
	private static CommandCache loadingInstance;

	public static CommandCache getInstance() {
		if (theInstance == null) {
			synchronized(CommandCache.class) {
				// init() of a group loaded on start-up calls back here on the loading thread
				if (loadingInstance != null)
					return loadingInstance;
				// Rechecked because another thread may have finished building the cache while this
				// one waited for the lock.
				if (theInstance == null) {
					loadingInstance = new CommandCache();
					loadingInstance.initCommandCache();
					// Published only after initialization completes, then cleared so later calls
					// no longer take the reentrant path.
					theInstance = loadingInstance;
					loadingInstance = null;
				}
			}
		}
		return theInstance;
	}
	
	/**
	 * Builds a complete new cache and swaps it in with a single volatile write, so callers never
	 * see a partly loaded one. The new instance starts with empty group maps and statistics, and
	 * with no access control helper until setAccessControlHelper is called on it.
	 */
	public static void refresh() {
		CommandCache lNewCache = new CommandCache();
		lNewCache.initCommandCache();
		theInstance = lNewCache;
	}

	/**
	 * Command name to its config; replaced as a whole at the end of loadConfigs.
	 */
	private HashMap<String, CommandConfig> configHash;
	/**
	 * Group class name to the parameters from that group's param children.
	 */
	private HashMap<String, CommonParameterWrapper> commandGroupParams;
	/**
	 * One instance per group class name, shared by every session; guarded by its own monitor in
	 * getCommand.
	 */
	private HashMap<String, BaseCommand> applicationCommandGroups;
	/**
	 * Session key to a map of group class name to that session's instance.
	 */
	private HashMap<String, HashMap<String, BaseCommand>> sessionCommandGroups;
	/**
	 * Session key to command name to three counters: call count, summed receive size and summed
	 * send size.
	 */
	private HashMap<String, HashMap<String, MutableLong[]>> commandStatistics;
	
	private IAccessControlHelper accessControlHelper = null;
	/**
	 * Created in loadConfigs from the reauthHandler setting; stays null when the setting is absent
	 * or the class cannot be created.
	 */
	private ReAuthHandler reauthHandler = null;

	private CommandCache() {}

	/**
	 * Order matters: the group maps must exist and configHash must be filled before
	 * loadStartupCommands, because that method iterates configHash and getCommand stores instances
	 * into the maps.
	 */
	private void initCommandCache() {
		applicationCommandGroups = new HashMap<String, BaseCommand>(); // application-wide command groups
		sessionCommandGroups = new HashMap<String, HashMap<String, BaseCommand>>(); // session based command groups
		
		loadConfigs(); // load all commands configuration
		loadStartupCommands(); // for commands which needs to be loaded at application startup
		
		commandStatistics = new HashMap<String, HashMap<String, MutableLong[]>>();
	}
	
	/**
	 * While this is null, execute skips the secure access check for every command.
	 */
	public void setAccessControlHelper(IAccessControlHelper pAccessControlHelper) {
		this.accessControlHelper = pAccessControlHelper;
	}

	// Execute the command based on the command context received in method parameters
	public CommandConfig execute(CommandContext pCommandContext) {
		// Errors are never thrown to the caller; every phase stores its exception in the response.
		// The method returns the config, or null when the command name is unknown.
		BaseCommand lCommand = null;
		String lCommandName = null;
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
		CommandConfig lCommandConfig = null;

		// get the right command info and initiate the command group class for the command
		try {
			lCommandName = lCommandRequest.getCommandName();
			lCommandConfig = configHash.get(lCommandName);
			if (lCommandConfig == null) {
				// An unknown name is reported as CommandException(1), no command runs, and null is
				// returned.
				throw new CommandException(1);
			}
			pCommandContext.setCommandConfig(lCommandConfig);
			// The session key is passed so that session-scoped groups get a separate instance for
			// each session.
			lCommand = getCommand(lCommandConfig, lCommandRequest.getSessionKey());
		} catch(CommandException lCommandException) {
			lCommandResponse.setCommandException(lCommandException);
		} catch(Exception lException) {
			lCommandResponse.setCommandException(new CommandException(lException));
		}

		// If the lookup or instantiation failed, the checks, the execution and the transaction
		// handling are all skipped.
		if (lCommand != null) {
			try {
				// check login from session
				IUserBean lAppUserBean = null;
				// The login check runs only when the command asks for it; otherwise the user bean
				// stays null, so a secure command is denied whenever a helper is set.
				if (lCommand.isLoginRequired(pCommandContext)) {
					lAppUserBean = checkLogin(pCommandContext, lCommandConfig);
				}

				// A secure command needs both a logged-in user with an id and a positive answer
				// from the helper for this command name.
				if (lCommandConfig.getSecure() && this.accessControlHelper != null) {
					if (lAppUserBean == null || lAppUserBean.getId() == null) {
						throw new CommandException("Access denied. User not logged in.");
					}
					if (!this.accessControlHelper.hasAccess(lCommandConfig.getName(), lAppUserBean)) {
						throw new CommandException("Access denied.");
					}
				}
				
				// The handler may receive a null user bean when login was not required.
				if(lCommandConfig.getReAuth() && this.reauthHandler != null) {
					this.reauthHandler.reAuthenticate(pCommandContext, lCommandConfig, lAppUserBean);
				}

				// check for validity of HTTP GET data
				if (pCommandContext.getServletRequest() != null && "get".equalsIgnoreCase(pCommandContext.getServletRequest().getMethod())) {
					if (!lCommandConfig.getGetAccess()) {
						throw new CommandException("Invalid method access.");
					}
				}

				lCommand.executeCommand(pCommandContext);
			} catch(CommandException lCommandException) {
				lCommandResponse.setCommandException(lCommandException);
			} catch(SQLException lSQLException) {
				logger.error("ERROR:", lSQLException);
				lCommandResponse.setCommandException(new CommandException("Application error."));
			} catch(Exception lException) {
				lCommandResponse.setCommandException(new CommandException(lException));
			}

			// check if transaction is required to be committed
			boolean lTransactionRequired = lCommand.isTransactionRequired(pCommandContext);

			// close database connection at the end of the transaction
			try {
				// A null connection means there is nothing to commit, roll back or close.
				Connection lConnection = pCommandContext.getConnectionWithoutCreating();
				try {
					// When no transaction is required, the connection is closed without an
					// explicit commit or rollback.
					if (lTransactionRequired) {
						if (lCommandResponse.getCommandException() == null) {
							if (lConnection != null)
								lConnection.commit();
						} else {
							if (lConnection != null)
								lConnection.rollback();
						}
					} 
				} finally {
					// Runs even if commit or rollback throws, so the connection is always released
					// when it exists.
					if (lConnection != null) {
						lConnection.close();
					}
				}
			} catch(SQLException lSQLException) {
				// A commit, rollback or close failure is reported as the command's error.
				lCommandResponse.setCommandException(new CommandException(lSQLException));
			}
			
			try {				
				MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnectionWithoutCreating();
				if (lMemoryDBConnection != null) {
					// The memory DB is rolled back only when there is an error and a transaction
					// is required. An error in a command that needs no transaction still commits.
					// A JDBC commit failure set above counts as an error here, so the memory-DB
					// work of a transactional command is rolled back too.
					if (lCommandResponse.getCommandException() != null && lTransactionRequired) {
						lMemoryDBConnection.rollbackTransaction();
					} else {
						lMemoryDBConnection.commitTransaction();
					}
				}
			} catch(Exception lException) {
				lCommandResponse.setCommandException(new CommandException(lException));
			}
		}

		// Logged once after every phase, so a failure from any phase appears together with the
		// command name, which is null if reading the name failed.
		if (lCommandResponse.getCommandException() != null) {
			logger.error(new StringBuilder("Error executing command ").append(lCommandName).toString(), lCommandResponse.getCommandException());
			if (lCommandResponse.getCommandException().getException() != null) {
				logger.error("Inner Exception", lCommandResponse.getCommandException().getException());
			}
		}
		return lCommandConfig;
	}

	// loads configuration for all classes and commands into a hash
	public void loadConfigs() {
		// Built into local maps and assigned to the fields at the end. If parsing fails partway,
		// the fields still receive whatever was collected up to that point, which may be empty,
		// and this replaces the previous configuration.
		HashMap<String, CommandConfig> lConfigs = new HashMap<String, CommandConfig>();
		HashMap<String, CommonParameterWrapper> lCommandGroupParams = new HashMap<String, CommonParameterWrapper>();
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();

			// The CONFIGXML system property overrides the resource name; a blank value falls back
			// to config.xml.
			String lConfigFile = System.getProperty("CONFIGXML");
			if(!CommonUtilities.hasValue(lConfigFile)){
				lConfigFile = CONFIG_XML;
			}
			// The resource is resolved through the context class loader, so the path is relative
			// to the classpath root. A missing resource yields a null stream, which makes parse
			// throw, and that error is handled by the generic catch.
			InputStream lFileStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(lConfigFile);
			logger.info(new StringBuilder("Parsing the input file :").append(Thread.currentThread().getContextClassLoader().getResource(lConfigFile)).toString());
			Document document = builder.parse(lFileStream);

			Element lRoot = document.getDocumentElement();
			NodeList lChildNodeList = lRoot.getChildNodes();
			int lLen = lChildNodeList.getLength();
			String lRootConnection;
			CommonParameterWrapper lParamWrapper = null;

			NamedNodeMap lRootNodeMap = lRoot.getAttributes();
			// The root connectionName is the last fallback for a command's connection.
			Node lNode = lRootNodeMap.getNamedItem(CONNECTION_NAME);
			if (lNode != null) {
				lRootConnection = lNode.getNodeValue();
			} else {
				lRootConnection = null;
			}

			// Defaults come from a new CommandConfig, so attributes left out of the XML keep the
			// bean's own defaults.
			boolean lSecureDefault = new CommandConfig().getSecure();
			boolean lGetDefault = new CommandConfig().getGetAccess();
			boolean lBypassSessionCheckDefault = new CommandConfig().getBypassSessionCheck();

			// Whitespace Text children are skipped. Elements other than settings and commandGroup
			// fall through both branches and are ignored.
			for (int lPtr = 0; lPtr < lLen; lPtr++) {
				Node lChildNode = lChildNodeList.item(lPtr);
				if (lChildNode instanceof Text) {
					continue;
				}
				if (SETTINGS.equals(lChildNode.getNodeName())) {
					// parse settings and setup environment
					NodeList lSettingNodeList = lChildNode.getChildNodes();
					int lSettingsLen = lSettingNodeList.getLength();
					lParamWrapper = null;
					for (int lPtr1 = 0; lPtr1 < lSettingsLen; lPtr1++ ) {
						Node lSettngNode = lSettingNodeList.item(lPtr1);
						if (lSettngNode instanceof Text) {
							continue;
						}
						logger.info(new StringBuilder("\t\t").append(lPtr1).append(" : name=").append(lSettngNode.getNodeName()).toString());

						String lSettingName = null;
						String lSettingValue = null;
						NamedNodeMap lSettingNodeMap = lSettngNode.getAttributes();
						if (lSettingNodeMap != null) {
							lNode = lSettingNodeMap.getNamedItem(SETTING_NAME);
							if (lNode != null)
								lSettingName = lNode.getNodeValue();
							
							lNode = lSettingNodeMap.getNamedItem(SETTING_VALUE);
							if (lNode != null)
								lSettingValue = lNode.getNodeValue();
						}

						// Only the reauthHandler setting is recognized. The class is created
						// through its no-argument constructor, and when several such settings
						// appear the last one that succeeds wins.
						if (SETTING_REAUTHHANDLER.equals(lSettingName) && CommonUtilities.hasValue(lSettingValue)) {
							logger.info(new StringBuilder("Initializing reauth handler ").append(lSettingValue).toString());
							try {
								this.reauthHandler = ((ReAuthHandler)Class.forName(lSettingValue).newInstance());
							} catch(Exception lException) {
								logger.error("Error while initializing reauth handler", lException);
							}
						}
					}
					continue;
				}
				if (COMMAND_GROUP.equals(lChildNode.getNodeName())) {
					logger.info(new StringBuilder(String.valueOf(lPtr)).append(" : name=").append(lChildNode.getNodeName()).append(",value=").append(lChildNode.getNodeValue()).append(",type=").append(lChildNode.getNodeType()).toString());
					NamedNodeMap lCommandGroupMap = lChildNode.getAttributes();
					String lClassName, lCommandType, lLoadOnStartup, lCmdGrpConnection;
					if (lCommandGroupMap != null) {
						// A group without className is skipped together with all of its commands
						// and params.
						lNode = lCommandGroupMap.getNamedItem(CLASS_NAME);
						if (lNode != null)
							lClassName = lNode.getNodeValue();
						else
							continue;
						lNode = lCommandGroupMap.getNamedItem(COMMAND_TYPE);
						if (lNode == null)
							lCommandType = null;
						else
							lCommandType = lNode.getNodeValue();
						lNode = lCommandGroupMap.getNamedItem(LOAD_ON_STARTUP);
						if (lNode == null)
							lLoadOnStartup = null;
						else
							lLoadOnStartup = lNode.getNodeValue();
						// A command's connection comes from its own attribute if present,
						// otherwise from the group's, otherwise from the root's.
						lNode = lCommandGroupMap.getNamedItem(CONNECTION_NAME);
						if (lNode == null)
							lCmdGrpConnection = lRootConnection;
						else
							lCmdGrpConnection = lNode.getNodeValue();
					} else {
						continue;
					}

					String lCommandName, lConnectionName, lLogLevel;
					boolean lSecure;
					boolean lGet;
					NodeList lCommandNodeList = lChildNode.getChildNodes();
					int lCommandGroupLen = lCommandNodeList.getLength();
					// Reset for each group, so params attach only to the group they appear in.
					lParamWrapper = null;
					for (int lPtr1 = 0; lPtr1 < lCommandGroupLen; lPtr1++ ) {
						Node lCommandNode = lCommandNodeList.item(lPtr1);
						lCommandName = null;
						lConnectionName = null;
						lLogLevel = null;
						// Reset for each child so that values from the previous command cannot
						// carry over.
						lSecure = lSecureDefault;
						lGet = lGetDefault;
						String lParamName = null, lParamValue = null;
						if (lCommandNode instanceof Text) {
							continue;
						}
						logger.info(new StringBuilder("\t\t").append(lPtr1).append(" : name=").append(lCommandNode.getNodeName()).append(",value=").append(lCommandNode.getNodeValue()).append(",type=").append(lCommandNode.getNodeType()).toString());
						NamedNodeMap lCommandNodeMap = lCommandNode.getAttributes();
						if (COMMAND.equals(lCommandNode.getNodeName())) {
							// Unlike the other flags, this one defaults to false rather than to a
							// CommandConfig default.
							boolean lBypassSessionCheck = lBypassSessionCheckDefault;
							boolean lBypassSessionBindCheck = false;
							boolean lReAuth = false;
							if (lCommandNodeMap != null) {
								lNode = lCommandNodeMap.getNamedItem(COMMAND_NAME);
								if (lNode != null)
									lCommandName = lNode.getNodeValue();
								lNode = lCommandNodeMap.getNamedItem(CONNECTION_NAME);
								if (lNode != null)
									lConnectionName = lNode.getNodeValue();
								else
									lConnectionName = lCmdGrpConnection;
								lNode = lCommandNodeMap.getNamedItem(LOG_LEVEL);
								if (lNode != null)
									lLogLevel = lNode.getNodeValue();
								lNode = lCommandNodeMap.getNamedItem(SECURE_ACCESS);
								// parseBoolean treats only "true", in any case, as true; for
								// example, secure="yes" gives false.
								if (lNode != null)
									lSecure = Boolean.parseBoolean(lNode.getNodeValue());
								lNode = lCommandNodeMap.getNamedItem(GET_ACCESS);
								if (lNode != null)
									lGet = Boolean.parseBoolean(lNode.getNodeValue());
								lNode = lCommandNodeMap.getNamedItem(BYPASS_SESSIONCHECK);
								if (lNode != null)
									lBypassSessionCheck = Boolean.parseBoolean(lNode.getNodeValue());
								lNode = lCommandNodeMap.getNamedItem(BYPASS_SESSION_BIND_CHECK);
								if (lNode != null)
									lBypassSessionBindCheck = Boolean.parseBoolean(lNode.getNodeValue());
								lNode = lCommandNodeMap.getNamedItem(REAUTH);
								if (lNode != null)
									lReAuth = Boolean.parseBoolean(lNode.getNodeValue());
							}

							// A command element without commandName is dropped without logging.
							if (lCommandName != null) {
								CommandConfig lCommandConfig = new CommandConfig();
								lCommandConfig.setName(lCommandName);
								lCommandConfig.setClassName(lClassName);
								lCommandConfig.setConnectionName(lConnectionName);
								// loadOnStartup is a group attribute copied onto each of its
								// commands; only "Y" or "y" enables it.
								lCommandConfig.setLoadOnStartup(lLoadOnStartup == null ? false : lLoadOnStartup.equalsIgnoreCase("Y"));
								lCommandConfig.setCommandType(lCommandType);
								// A non-numeric logLevel throws NumberFormatException, which
								// escapes this loop to the outer catch and stops loading all the
								// groups that follow.
								lCommandConfig.setLogLevel(lLogLevel == null ? 0 : Integer.parseInt(lLogLevel.trim()));
								lCommandConfig.setSecure(lSecure);
								lCommandConfig.setGetAccess(lGet);
								lCommandConfig.setBypassSessionCheck(lBypassSessionCheck);
								lCommandConfig.setBypassSessionBindCheck(lBypassSessionBindCheck);
								lCommandConfig.setReAuth(lReAuth);

								logger.info(lCommandConfig);
								try {
									// If the class cannot be resolved, only this command is
									// dropped. A duplicate command name overwrites the earlier
									// entry.
									lCommandConfig.setCommandClass(Class.forName(lCommandConfig.getClassName()));
									lConfigs.put(lCommandConfig.getName(), lCommandConfig);
								} catch(Exception lException) {
									logger.error("Error while initializing stateless command class", lException);
								}
							}
						} else if (PARAM.equals(lCommandNode.getNodeName())) {
							if (lCommandNodeMap != null) {
								lNode = lCommandNodeMap.getNamedItem(PARAM_NAME);
								if (lNode != null)
									lParamName = lNode.getNodeValue();
								lNode = lCommandNodeMap.getNamedItem(PARAM_VALUE);
								if (lNode != null)
									lParamValue = lNode.getNodeValue();
							}
							// Both attributes are required; the wrapper is created on the first
							// valid param.
							if (lParamName != null && lParamValue != null) {
								if (lParamWrapper == null) {
									lParamWrapper = new CommonParameterWrapper(new ConcurrentHashMap<String, String[]>());
								}
								lParamWrapper.put(lParamName, lParamValue);
							}
						}
					}
					if (lParamWrapper != null) {
						// Keyed by class name: if two groups share a className and the later one
						// has params, its params replace the earlier group's; if it has none, the
						// earlier group's params stay.
						lCommandGroupParams.put(lClassName, lParamWrapper);
					}
				}
			}
		} catch (FileNotFoundException lFileNotFoundException) {
			logger.error("FileNotFoundException while reading the input file : ", lFileNotFoundException);
		} catch(Exception lException) {
			logger.error("FileNotFoundException while parsing the input file : ", lException);
		}

		configHash = lConfigs;
		commandGroupParams = lCommandGroupParams;
	}

	// this method loads those commands at the application startup which are required to be loaded at startup
	private void loadStartupCommands() {
		// Only application-scoped groups marked loadOnStartup are created here. Commands of the
		// same group share one cached instance, so the group's init runs once. A failure is logged
		// and the loop continues with the next config.
		for (CommandConfig lCommandConfig : configHash.values()) {
			try {
				if (lCommandConfig.isApplicationContext() && lCommandConfig.isLoadOnStartup()) {
					getCommand(lCommandConfig, null);
				}
			} catch(Exception lException) {
				logger.error(new StringBuilder("Error while initializing command on load : ").append(lCommandConfig.getClassName()).toString(), lException);
			}
		}
	}

	// return command based on command context
	private BaseCommand getCommand(CommandConfig pCommandConfig, String pLoginKey) throws Exception {
		// Request scope creates a new, uncached instance on every call. Session and application
		// scope cache one instance per group class name, so all commands of a group share it
		// within that scope. init runs while the scope's lock is held.
		BaseCommand lCommand = null;
		if (pCommandConfig.isRequestContext()) { // command context is request
			lCommand = (BaseCommand)pCommandConfig.getCommandClass().newInstance();
			lCommand.init();
		} else if (pCommandConfig.isSessionContext()) { // command context is session
			synchronized (sessionCommandGroups) {
				// HashMap accepts a null key, so all calls without a session key share one bucket.
				HashMap<String, BaseCommand> lUserCommandHash = sessionCommandGroups.get(pLoginKey);
				if (lUserCommandHash == null) {
					lUserCommandHash = new HashMap<String, BaseCommand>();
					sessionCommandGroups.put(pLoginKey, lUserCommandHash);
				}

				lCommand = lUserCommandHash.get(pCommandConfig.getClassName());
				if (lCommand == null) {
					lCommand = (BaseCommand)pCommandConfig.getCommandClass().newInstance();
					lCommand.init();
					// Stored only after init succeeds, so a failed init is not cached and is
					// retried on the next call.
					lUserCommandHash.put(pCommandConfig.getClassName(), lCommand);
				}
			}
		} else { // command context is application
			synchronized (applicationCommandGroups) {
				lCommand = applicationCommandGroups.get(pCommandConfig.getClassName());
				if (lCommand == null) {
					lCommand = (BaseCommand)pCommandConfig.getCommandClass().newInstance();
					lCommand.init();
					applicationCommandGroups.put(pCommandConfig.getClassName(), lCommand);
				}
			}
		}
		return lCommand;
	}

	// check whether the user has loggedin
	public IUserBean checkLogin(CommandContext pCommandContext, CommandConfig pCommandConfig) throws Exception {
		// The checks run in order: user present, session binding, token, then activity update. The
		// first failure throws.
		IUserBean lIUserBean = getLoggedInUserBean(pCommandContext);
		if (lIUserBean == null) {
			// A missing user is signalled both by the notloggedin response header and by
			// CommandException(2).
			pCommandContext.getServletResponse().addHeader("notloggedin", "Y");
			throw new CommandException(2);
		}
		
		// The registry names the request header to check; a blank value disables the binding
		// check.
		String lSessionBindingHeader = RegistryHelper.getInstance().getString("server.login.sessionbindingheader");
		if(StringUtils.isNotBlank(lSessionBindingHeader) && !pCommandConfig.getBypassSessionBindCheck()) {
			String lHeaderValue =  pCommandContext.getServletRequest().getHeader(lSessionBindingHeader);
			// A request without the binding header passes this check.
			if(StringUtils.isNotBlank(lHeaderValue)) {
				MemoryTable lLoginHistoryTable = MemoryDBManager.getInstance().getTable(LoginHistoryBean.ENTITY_NAME);
				LoginHistoryBean lLoginHistoryBean = (LoginHistoryBean)lLoginHistoryTable.selectSingleRow("LHSessionKey", new String[]{pCommandContext.getSessionKey()});
				// The check fails only when the login history row for this session has a stored
				// value and it differs from the header; the session is then logged out and
				// answered as not logged in.
				if(StringUtils.isNotBlank(lLoginHistoryBean.getMacAddress()) && !lLoginHistoryBean.getMacAddress().equals(lHeaderValue)) {
					logger.warn(new StringBuilder("Session Bind check failed for session key ").append(lLoginHistoryBean.getSessionKey()).append(". Received header ").append(lHeaderValue).toString());
					AuthenticationHandler.getInstance().logout(pCommandContext, lIUserBean, lLoginHistoryBean);
					pCommandContext.getServletResponse().addHeader("notloggedin", "Y");
					throw new CommandException(2);
				}
			}
		} 
		
		if(DBHelper.getInstance().isValidateToken()) {
			// The token is read from the token header and, when that is empty, from the request
			// parameter of the same name; both the token and a session key are needed for it to be
			// valid.
			String lToken = pCommandContext.getServletRequest().getHeader("token");
			if(!CommonUtilities.hasValue(lToken)) {
				lToken = pCommandContext.getCommandRequest().getParameter("token");
			}
			
			boolean lValid = false;
			if(CommonUtilities.hasValue(lToken) && CommonUtilities.hasValue(pCommandContext.getSessionKey())) {
				lValid = AuthenticationHandler.getInstance().decryptAndValidateToken(lToken, pCommandContext.getSessionKey());
			}
			
			if(!lValid) {
				throw new CommandException("Invalid request");
			}
		}
		
		// Unless bypassed, the session's last activity is updated; a positive expiry time is
		// returned to the client in the sessionexpiry header, and zero or less adds no header.
		if(!pCommandConfig.getBypassSessionCheck()) {
			long lExpiryTime = SessionMonitorThread.getInstance().updateLastActivity(pCommandContext.getSessionKey());
			if(lExpiryTime > 0) {
				pCommandContext.getServletResponse().addHeader("sessionexpiry", String.valueOf(lExpiryTime));
			}
		}
		return lIUserBean;
	}
	
	public IUserBean getLoggedInUserBean(CommandContext pCommandContext) throws Exception {
		// Memoized on the context so one request asks AuthenticationHandler once. A null result is
		// stored too, so the next call asks again.
		IUserBean lLoggedInUserBean = pCommandContext.getLoggedInUserBean();
		if(lLoggedInUserBean == null) {
			lLoggedInUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pCommandContext);
			pCommandContext.setLoggedInUserBean(lLoggedInUserBean);
		}
		return lLoggedInUserBean;
	}

	public IUserBean getLoggedInUserBean(String pSessionKey) throws Exception {
		// This overload has no context to cache on and asks AuthenticationHandler each time.
		return AuthenticationHandler.getInstance().getLoggedInUserBean(pSessionKey);
	}

	public CommonParameterWrapper getCommandGroupParams(BaseCommand pBaseCommand) {
		// The lookup uses the instance's runtime class name, which must equal the className
		// attribute of its group; an instance of a subclass finds no params.
		String lClassName = pBaseCommand.getClass().getName();
		return commandGroupParams.get(lClassName);
	}

	public UserFormatsBean getUserFormatsBean() {
		// Every caller gets the same default formats bean.
		return CommonConstants.DEFAULT_FORMATS_BEAN;
	}
	
	public synchronized void updateStatistics(String pSessionKey, String pCommandName, int lReceiveSize, int lSendSize) {
		// Synchronized on the instance, which guards commandStatistics. Null keys are counted
		// under "-". Example: two calls with sizes 100/400 and 50/200 leave counters of 2, 150 and
		// 600.
		if (pSessionKey == null)
			pSessionKey = "-";
		if (pCommandName == null)
			pCommandName = "-";
		HashMap<String, MutableLong[]> lCommandStats = this.commandStatistics.get(pSessionKey);
		MutableLong[] lStats = null;
		if (lCommandStats == null) {
			lCommandStats = new HashMap<String, MutableLong[]>();
			this.commandStatistics.put(pSessionKey, lCommandStats);
		}
		lStats = lCommandStats.get(pCommandName);
		if (lStats == null) {
			lStats = new MutableLong[] { new MutableLong(0), new MutableLong(0), new MutableLong(0) };
			lCommandStats.put(pCommandName, lStats);
		}
		lStats[0].increment();
		lStats[1].add(lReceiveSize);
		lStats[2].add(lSendSize);
	}
	
	public HashMap<String, HashMap<String, MutableLong[]>> getCommandStatistics() {
		// Returns the live map itself, not a snapshot.
		return this.commandStatistics;
	}

	public static void main(String[] pArgs) {
		// Builds the cache, which loads the configuration and creates the start-up groups.
		getInstance();
	}
}
