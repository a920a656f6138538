/*
 * Runs the role and access-control commands: executeCommand picks a handler by command name. The
 * handlers list actions per group, list roles as full rows or as id and name pairs, list a role's
 * action mappings, save a role together with its mappings, delete a role, and list the actions and
 * GUI resources a user holds. Data comes from the rolemaster, roleactionmappings and appuserroles
 * tables through DAOs that init creates, so init must run before any command. Save and delete
 * write the database and then replace or remove the matching in-memory DB rows so that both stores
 * hold the same records.
 */
package com.meltara.common.access.command;

import com.meltara.common.access.AccessControlHelper;
import com.meltara.common.access.bean.ActionBean;
import com.meltara.common.access.bean.AppUserRolesBean;
import com.meltara.common.access.bean.RoleActionMappingsBean;
import com.meltara.common.access.bean.RoleMasterBean;
import com.meltara.common.access.dao.AppUserRolesDAO;
import com.meltara.common.access.dao.RoleActionMappingsDAO;
import com.meltara.common.access.dao.RoleMasterDAO;
import com.meltara.common.base.BaseCommand;
import com.meltara.common.base.CommandCache;
import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommandRequest;
import com.meltara.common.base.CommandResponse;
import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonRequestMessageBean;
import com.meltara.common.base.IMessageBean;
import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class AccessControlCommand implements BaseCommand {

  public static Logger logger = Logger.getLogger(AccessControlCommand.class);

  public static final String COMMAND_GETACTIONMASTERFORUSERTYPE = "GetActionMasterForUserType";

  public static final String COMMAND_LISTROLES = "ListRoles";

  public static final String COMMAND_GETROLEACTIONMAPPINGS = "GetRoleActionMapping";

  public static final String COMMAND_SAVEROLE = "SaveRole";

  public static final String COMMAND_DELETEROLE = "DeleteRole";

  public static final String COMMAND_GETGUIRESOURCELISTFORUSER = "GetGUIResourceListForUser";
  
  public static final String COMMAND_LISTROLEMASTERFORLOV = "ListRoleMasterForLOV";
  
  /**
   * Created in init and shared by every handler; it stays null until init runs.
   */
  protected RoleMasterDAO roleMasterDAO = null;

  protected RoleActionMappingsDAO roleActionMappingDAO = null;

  protected AppUserRolesDAO appUserRolesDAO;

  @Override
  public void init() throws Exception {
    this.roleMasterDAO = new RoleMasterDAO();
    this.roleActionMappingDAO = new RoleActionMappingsDAO();
    this.appUserRolesDAO = new AppUserRolesDAO();
    // Obtains the helper singleton once at start-up; the returned instance is not kept, since each
    // handler fetches it again.
    AccessControlHelper.getInstance();
  }

  @Override
  public void executeCommand(CommandContext pCommandContext) throws Exception {
    String lCommandName = pCommandContext.getCommandName();

    // Names are compared exactly and case-sensitively; a name that matches no constant falls
    // through every branch and leaves the response untouched.
    if (COMMAND_GETACTIONMASTERFORUSERTYPE.equals(lCommandName)) {
      this.getActionMasterForUserType(pCommandContext);
    }

    else if (COMMAND_LISTROLES.equals(lCommandName)) {
      this.listRoles(pCommandContext);
    }

    else if (COMMAND_GETROLEACTIONMAPPINGS.equals(lCommandName)) {
      this.getRoleActionMapping(pCommandContext);
    }

    else if (COMMAND_SAVEROLE.equals(lCommandName)) {
      this.saveRole(pCommandContext);
    }

    else if (COMMAND_DELETEROLE.equals(lCommandName)) {
      this.deleteRole(pCommandContext);
    }

    else if (COMMAND_GETGUIRESOURCELISTFORUSER.equals(lCommandName)) {
      this.getGUIResourceListForUser(pCommandContext);
    }
    else if (COMMAND_LISTROLEMASTERFORLOV.equals(lCommandName)) {
        this.listRoleMasterforLOV(pCommandContext);
    }
  }

  protected void getActionMasterForUserType(CommandContext pCommandContext) {
    CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
    CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
    ArrayList lMessageBeans = lCommandRequest.getMessageBeans();

    AccessControlHelper lAccessControlHelper = AccessControlHelper.getInstance();

    CommonRequestMessageBean lCommonRequestMessageBean = null;
    // The AUType request parameter takes precedence; the message bean's RMCategory is read only
    // when it is absent.
    String lUserType = lCommandRequest.getParameter("AUType");
    Long[] lGroupList = lAccessControlHelper.getGroupIdList();

    // Only the first message bean whose code is the common request code is used; the loop stops
    // there.
    if (lMessageBeans != null && !lMessageBeans.isEmpty()) {
      for (Iterator iterator = lMessageBeans.iterator(); iterator.hasNext();) {
        Object lObject = iterator.next();
        IMessageBean lMessageBean = (IMessageBean) lObject;

        if (CommonRequestMessageBean.MESSAGE_CODE.equals(lMessageBean.getMessageCode())) {
          lCommonRequestMessageBean = (CommonRequestMessageBean) lMessageBean;
          break;
        }
      }
    }

    if (lCommonRequestMessageBean != null && lUserType == null) {
      lUserType = lCommonRequestMessageBean.getParameter("RMCategory");
    }

    StringBuilder lMessage = new StringBuilder();

    // A null group list produces no messages at all.
    if (lGroupList != null) {
      for (Long lGroupId : lGroupList) {
        ActionBean[] lActionsArray = lAccessControlHelper.getActionList(lUserType, lGroupId);

        // Groups whose action list is null or empty send no message, so the client only sees
        // groups that have actions.
        if (lActionsArray != null && lActionsArray.length != 0) {

          // One message per group, for example a group with actions (1, Add) and (2, Edit) gives
          // "GroupName|1|Add|2|Edit": the name and a separator, then id|name pairs joined by "|".
          lMessage.append(lAccessControlHelper.getGroupName(lGroupId)).append("|");

          boolean lAddColSep = false;
          for (ActionBean lActionBean : lActionsArray) {

            // The flag puts a separator before every pair except the first, so the message never
            // holds a doubled or trailing "|".
            if (lAddColSep) lMessage.append("|");

            lMessage.append(lActionBean.getId()).append("|");
            lMessage.append(lActionBean.getName());

            lAddColSep = true;
          }

          lCommandResponse.addMessageString(lMessage.toString());
          // The builder is cleared so that the next group's message does not carry this group's
          // text.
          lMessage.delete(0, lMessage.length());
        }
      }
    }
  }

  protected void listRoles(CommandContext pCommandContext) throws Exception {
    CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
    CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
    ArrayList lMessageBeans = lCommandRequest.getMessageBeans();

    UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
    MemoryDBManager.getInstance();
    DBHelper lDbHelper = DBHelper.getInstance();
    RoleMasterBean lFilterBean = new RoleMasterBean();
    lFilterBean.fill(lCommandRequest, null, lUserFormatsBean);

    IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
    // The helper may add to the filter bean based on the logged-in user; the filter fields are
    // read only after this call, so any such additions take part in the query.
    AccessControlHelper.getInstance().setAdditionalRoleFilters(lFilterBean, lUserBean);

    String lUserType = lFilterBean.getCategory();
    String lOwner = lFilterBean.getOwner();
    Long lId = lFilterBean.getId();
    String lName = lFilterBean.getName();
    Long lStatus = lFilterBean.getStatus();

    RoleMasterBean lRoleMasterBean = null;

    CommonRequestMessageBean lCommonRequestMessageBean = null;

    if (lMessageBeans != null && !lMessageBeans.isEmpty()) {
      for (Iterator iterator = lMessageBeans.iterator(); iterator.hasNext();) {
        Object lObject = iterator.next();
        IMessageBean lMessageBean = (IMessageBean) lObject;

        if (CommonRequestMessageBean.MESSAGE_CODE.equals(lMessageBean.getMessageCode())) {
          lCommonRequestMessageBean = (CommonRequestMessageBean) lMessageBean;
          break;
        }
      }
    }

    // The message bean's RMCategory is used only when neither the request nor the helper supplied
    // a category.
    if (lCommonRequestMessageBean != null && lUserType == null) {
      lUserType = lCommonRequestMessageBean.getParameter("RMCategory");
    }

    //get filter Field indexes
    String lFieldIds = lCommandRequest.getParameter("FieldIds");
    int lIntFieldIds[] = null;
    // When FieldIds is absent the array stays null and is passed on as null to
    // getAsStringWoHeader.
    if (CommonUtilities.hasValue(lFieldIds)) {
      lIntFieldIds = CommonUtilities.splitStringAsInt(lFieldIds, ",");
    }
    
    StringBuilder lSql = new StringBuilder();
    // RMRecordVersion > 0 limits results to rows with a positive record version; each following
    // filter is appended only when its value is present.
    lSql.append("SELECT * FROM rolemaster WHERE RMRecordVersion > 0");

    if (CommonUtilities.hasValue(lUserType)) lSql.append(" AND ").append("RMCategory").append(" = ").append(lDbHelper.formatString(lUserType));

    // A row matches the owner filter when its owner equals the given one or is null, so roles
    // without an owner are listed for every owner.
    if (CommonUtilities.hasValue(lOwner)) lSql.append(" AND ( RMOWNER IS NULL OR RMOWNER = ")
        .append(lDbHelper.formatString(lOwner)).append(" )");

    if (lId != null) lSql.append(" AND ").append("RMId").append(" = ").append(lId);

    // Substring match: a name of "adm" becomes LIKE '%adm%'.
    if (CommonUtilities.hasValue(lName)) lSql.append(" AND RMNAME LIKE ").append(lDbHelper.formatString(("%" + lName + "%")));

    if (lStatus != null) lSql.append(" AND ").append("RMStatus").append(" = ").append(lStatus);
    

    // This connection comes from DBHelper, not from the command context, so it is closed in
    // finally even when the query throws.
    Connection lConnection = lDbHelper.getConnection();
    CommonCollection lCollection;
    try {
      lCollection = this.roleMasterDAO.findCollection(lConnection, lSql.toString());
    } finally {
      lConnection.close();
    }

    int lSize = lCollection.size();
    StringBuffer lResponse = new StringBuffer();
    // Header is "0||count~", followed by each row and a "~": two roles give "0||2~row1~row2~",
    // with a trailing separator.
    lResponse.append(0).append("|");
    lResponse.append("|");
    lResponse.append(lSize).append("~");

    for (int lPtr = 0; lPtr < lSize; lPtr++) {
      lRoleMasterBean = (RoleMasterBean) lCollection.getBean(lPtr);

      // Each row lists the fields selected by lIntFieldIds, separated by "|".
      lResponse.append(lRoleMasterBean.getAsStringWoHeader(lUserFormatsBean, "|", lIntFieldIds));
      lResponse.append("~");
    }

    lCommandResponse.setResponseText(lResponse.toString());
  }

  
  protected void listRoleMasterforLOV(CommandContext pCommandContext) throws Exception {
    Connection lConnection = pCommandContext.getConnection(this);
    CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
    StringBuilder lSql = new StringBuilder();
    RoleMasterBean lRoleMasterBean = new RoleMasterBean();
    // The filter is filled with no user formats; only category, owner and status filter the list.
    lRoleMasterBean.fill(lCommandRequest, "", null);
    lSql.append("SELECT * FROM rolemaster WHERE RMRecordVersion > 0");
    if (CommonUtilities.hasValue(lRoleMasterBean.getCategory())) lSql.append(" AND RMCATEGORY = ").append(DBHelper.getInstance().formatString(lRoleMasterBean.getCategory()));

    // As in listRoles, roles with a null owner match any owner filter.
    if (CommonUtilities.hasValue(lRoleMasterBean.getOwner())) {
        lSql.append(" AND ( RMOWNER = ").append(DBHelper.getInstance().formatString(lRoleMasterBean.getOwner()));
        lSql.append(" OR RMOWNER is null )");
    }
    if (lRoleMasterBean.getStatus() != null) lSql.append(" AND RMSTATUS = ").append(lRoleMasterBean.getStatus());

    // Sorted by id so that the list has a stable order.
    lSql.append(" order by RMId");

    CommonCollection lRoleMasterBeans = roleMasterDAO.findCollection(lConnection, lSql.toString());
    StringBuffer lResponse = new StringBuffer();
    // Output has the form "0||count" with "~id|name" per role; for example "0||2~5|Admin~7|Clerk".
    // Unlike listRoles, it has no trailing "~".
    lResponse.append(0).append("|");
    lResponse.append("|");
    lResponse.append(lRoleMasterBeans.size());
    for (int lPtr = 0; lPtr < lRoleMasterBeans.size(); lPtr++) {
        lRoleMasterBean = (RoleMasterBean) lRoleMasterBeans.getBean(lPtr);
        lResponse.append("~").append(lRoleMasterBean.getId()).append("|");
        lResponse.append(lRoleMasterBean.getName());
    }
    pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
  }
  
    protected void getRoleActionMapping(CommandContext pCommandContext) throws Exception {
    CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
    CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
    UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
    ArrayList lMessageBeans = lCommandRequest.getMessageBeans();

    MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
    DBHelper lDbHelper = DBHelper.getInstance();
    RoleActionMappingsBean lRoleActionMasterBean = null;
    lMemoryDBManager.getTable(RoleActionMappingsBean.ENTITY_NAME);

    // The role id comes from the RAMRMId request parameter, with the message bean as a fallback.
    Long lRoleId = lCommandRequest.getParameterAsLong("RAMRMId");

    CommonRequestMessageBean lCommonRequestMessageBean = null;

    if (lMessageBeans != null && !lMessageBeans.isEmpty()) {
      for (Iterator iterator = lMessageBeans.iterator(); iterator.hasNext();) {
        Object lObject = iterator.next();
        IMessageBean lMessageBean = (IMessageBean) lObject;

        if (CommonRequestMessageBean.MESSAGE_CODE.equals(lMessageBean.getMessageCode())) {
          lCommonRequestMessageBean = (CommonRequestMessageBean) lMessageBean;
          break;
        }
      }
    }

    if (lCommonRequestMessageBean != null && lRoleId == null) {
      lRoleId = lCommonRequestMessageBean.getParameterAsLong("RAMRMId");
    }

    //get filter Field indexes
    String lFieldIds = lCommandRequest.getParameter("FieldIds");
    int lIntFieldIds[] = null;
    if (CommonUtilities.hasValue(lFieldIds)) {
      lIntFieldIds = CommonUtilities.splitStringAsInt(lFieldIds, ",");
    }
    
    StringBuilder lSql = new StringBuilder();
    lSql.append("SELECT * FROM roleactionmappings WHERE RAMRecordVersion > 0");

    // Without a role id the filter is left out and every active mapping of every role is returned.
    if (lRoleId != null) lSql.append(" AND ").append("RAMRMId").append(" = ").append(lRoleId);

    Connection lConnection = lDbHelper.getConnection();
    CommonCollection lCollection;
    // A DBHelper connection that is closed whatever the query outcome.
    try {
      lCollection = this.roleActionMappingDAO.findCollection(lConnection, lSql.toString());
    } finally {
      lConnection.close();
    }

    int lSize = lCollection.size();

    for (int lPtr = 0; lPtr < lSize; lPtr++) {
      lRoleActionMasterBean = (RoleActionMappingsBean) lCollection.getBean(lPtr);
      // One message string per mapping row rather than a single joined text, using the same
      // FieldIds selection as listRoles.
      lCommandResponse.addMessageString(lRoleActionMasterBean.getAsStringWoHeader(lUserFormatsBean, "|", lIntFieldIds));
    }
  }

  protected void saveRole(CommandContext pCommandContext) throws Exception {

    CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
    RoleMasterBean lRoleMasterBean = new RoleMasterBean();
    UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
    IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
    Connection lConnection = pCommandContext.getConnection(this);
    Long lTotal = lCommandRequest.getParameterAsLong("TotalBeans");
    lCommandRequest.getParameter("BeanFieldIds");

    if (lTotal == null) {
      // A missing TotalBeans counts as zero, so the request loop does nothing and every stored
      // mapping of the role is then deleted below.
      lTotal = new Long(0);
    }

    MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
    lMemoryDBManager.getTable(RoleMasterBean.ENTITY_NAME);
    lMemoryDBManager.getTable(RoleActionMappingsBean.ENTITY_NAME);
    MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
    // -------------For ROLEMASTER

    lRoleMasterBean.fill(lCommandRequest, null, lUserFormatsBean);

    // Checks that the name is unique among active roles; an owner narrows the check to that
    // owner's roles.
    String lSql = "SELECT * FROM rolemaster WHERE RMRecordVersion > 0 AND RMName = " + DBHelper.getInstance().formatString(lRoleMasterBean.getName());

    // On update the role's own row is excluded, so saving a role under its current name does not
    // count as a duplicate (id 5 named "Admin" only clashes with another "Admin" whose RMId != 5).
    if (lRoleMasterBean.getId() != null) lSql += " AND RMId != " + lRoleMasterBean.getId();

    if (CommonUtilities.hasValue(lRoleMasterBean.getOwner())) lSql += " AND RMOWNER = " + DBHelper.getInstance().formatString(lRoleMasterBean.getOwner());

    CommonCollection lCollection = this.roleMasterDAO.findCollection(lConnection, lSql, this.roleMasterDAO.getListCollection());

    if (lCollection.size() > 0) throw new CommandException("Role with the given name already exists.");

    RoleMasterBean lOldRoleMasterBean = null;
    if (lRoleMasterBean.getId() != null) {
      RoleMasterDAO lRoleMasterDAO = new RoleMasterDAO();

      // The stored row is loaded so that a partial update can be merged into it and so that
      // validation can compare old with new.
      lOldRoleMasterBean = lRoleMasterDAO.findById(lConnection, lRoleMasterBean.getId());

      if (lOldRoleMasterBean == null || lOldRoleMasterBean.getId() == null) throw new CommandException("Record not found.");
    }

    // Validation runs before any write, so a rejected role leaves both the database and the
    // in-memory rows unchanged.
    AccessControlHelper.getInstance().validateForRoleSave(lUserBean, lRoleMasterBean, lOldRoleMasterBean);
    // No id means a new role
    if (lRoleMasterBean.getId() == null) {
      // insert fills in the new id on the bean, which the mapping step below relies on.
      lRoleMasterBean.setRecordCreator(lUserBean.getId());
      this.roleMasterDAO.insert(lConnection, lRoleMasterBean, true);

      // Any cached row with the same RMId is removed before the row is added, so the memory table
      // never holds two rows for one role.
      lMemoryDBConnection.deleteRow(RoleMasterBean.ENTITY_NAME, "RMId", lRoleMasterBean);
      lMemoryDBConnection.addRow(RoleMasterBean.ENTITY_NAME, lRoleMasterBean);
    } else {
      //Get filter Field indexes
      String lFieldIds = lCommandRequest.getParameter("FieldIds");
      // With FieldIds, only the listed fields are copied onto the stored bean and the other fields
      // keep their stored values; without it the request bean replaces the stored one in full.
      if (CommonUtilities.hasValue(lFieldIds)) {
        int lIntFieldIds[] = null;
        lIntFieldIds = CommonUtilities.splitStringAsInt(lFieldIds, ",");
        lOldRoleMasterBean.copyFrom(lRoleMasterBean, lIntFieldIds);
      } else {
        lOldRoleMasterBean = lRoleMasterBean;
      }
      lOldRoleMasterBean.setRecordUpdator(lUserBean.getId());
      this.roleMasterDAO.update(lConnection, lOldRoleMasterBean);
      lMemoryDBConnection.deleteRow(RoleMasterBean.ENTITY_NAME, "RMId", lOldRoleMasterBean);
      lMemoryDBConnection.addRow(RoleMasterBean.ENTITY_NAME, lOldRoleMasterBean);
      // From here on lRoleMasterBean refers to the saved bean, so the mapping queries use the
      // stored role id.
      lRoleMasterBean = lOldRoleMasterBean;
    }

    // ---------------For ROLEACTIONSMAPPING
    HashMap<Long, RoleActionMappingsBean> lMappingsDb = new HashMap<Long, RoleActionMappingsBean>();
    lSql = "SELECT * FROM roleactionmappings WHERE RAMRECORDVERSION > 0";
    lSql += " AND RAMRMID = " + lRoleMasterBean.getId();
    CommonCollection lActionMappings = this.roleActionMappingDAO.findCollection(lConnection, lSql);

    for (int lPtr = 0; lPtr < lActionMappings.size(); lPtr++) {
      RoleActionMappingsBean lRoleActionMappingsBean = (RoleActionMappingsBean) lActionMappings.getBean(lPtr);
      lMappingsDb.put(lRoleActionMappingsBean.getId(), lRoleActionMappingsBean);
    }

    // Request rows are numbered from 0: RAMId0, RAMRecordVersion0, RAMActionId0, then RAMId1, and
    // so on, up to TotalBeans - 1.
    for (int lPtr = 0; lPtr < lTotal; lPtr++) {
      Long lId = lCommandRequest.getParameterAsLong("RAMId" + lPtr);
      Long lRecordVersion = lCommandRequest.getParameterAsLong("RAMRecordVersion" + lPtr);
      Long lActionId = lCommandRequest.getParameterAsLong("RAMActionId" + lPtr);

      // A missing RAMId gives a null key, which HashMap looks up as absent, so that row is
      // inserted as a new mapping.
      RoleActionMappingsBean lRoleActionMappingBean = lMappingsDb.get(lId);
      if (lRoleActionMappingBean == null) {
        lRoleActionMappingBean = new RoleActionMappingsBean();
        lRoleActionMappingBean.setRMId(lRoleMasterBean.getId());
        // The action id from the request is applied only to new mappings; existing ones keep their
        // stored action.
        lRoleActionMappingBean.setActionId(lActionId);
        lRoleActionMappingBean.setRecordCreator(lUserBean.getId());
        this.roleActionMappingDAO.insert(lConnection, lRoleActionMappingBean, true);

        lMemoryDBConnection.deleteRow(RoleActionMappingsBean.ENTITY_NAME, "RAMId", lRoleActionMappingBean);
        lMemoryDBConnection.addRow(RoleActionMappingsBean.ENTITY_NAME, lRoleActionMappingBean);
      } else {
        // For an existing mapping only the record version sent by the client and the updater
        // change before update.
        lRoleActionMappingBean.setRecordVersion(lRecordVersion);
        lRoleActionMappingBean.setRecordUpdator(lUserBean.getId());
        this.roleActionMappingDAO.update(lConnection, lRoleActionMappingBean);

        lMemoryDBConnection.deleteRow(RoleActionMappingsBean.ENTITY_NAME, "RAMId", lRoleActionMappingBean);
        lMemoryDBConnection.addRow(RoleActionMappingsBean.ENTITY_NAME, lRoleActionMappingBean);

        // Removing the id marks the mapping as kept. For example, the database holds 10 and 11 and
        // the request sends 10 and one row without an id: 10 is updated, a new mapping is
        // inserted, and 11 is left in the map and deleted below.
        lMappingsDb.remove(lId);
      }
    }

    Set<Long> lKeys = lMappingsDb.keySet();
    Iterator<Long> lIterator = lKeys.iterator();
    while (lIterator.hasNext()) {
      // mappings not sent in the request are deleted
      Long lId = lIterator.next();
      RoleActionMappingsBean lRoleActionMappingBean = lMappingsDb.get(lId);
      // Each deleted mapping is also removed from the memory table so the cache does not keep
      // mappings that no longer exist.
      this.roleActionMappingDAO.delete(lConnection, lRoleActionMappingBean);

      lMemoryDBConnection.deleteRow(RoleActionMappingsBean.ENTITY_NAME, "RAMId", lRoleActionMappingBean);
    }

    pCommandContext.getCommandResponse().setResponseText("0|Saved Successfully");
  }

  protected void deleteRole(CommandContext pCommandContext) throws Exception {

    CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
    RoleMasterBean lRoleMasterBean = new RoleMasterBean();
    UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
    IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
    Connection lConnection = pCommandContext.getConnection(this);

    MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
    lMemoryDBManager.getTable(RoleMasterBean.ENTITY_NAME);
    lMemoryDBManager.getTable(RoleActionMappingsBean.ENTITY_NAME);
    MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
    lRoleMasterBean.fill(lCommandRequest, null, lUserFormatsBean);
    // The id is required; owner and category, when present, also narrow the lookup, so a role
    // outside them is reported as not found.
    if (lRoleMasterBean.getId() == null) throw new CommandException("Missing Role Id.");
    StringBuilder lSql = new StringBuilder("SELECT * FROM rolemaster WHERE RMRecordVersion > 0");

    lSql.append(" AND RMId = ").append(lRoleMasterBean.getId());

    if (CommonUtilities.hasValue(lRoleMasterBean.getOwner())) lSql.append(" AND RMOWNER = ").append(DBHelper.getInstance().formatString(lRoleMasterBean.getOwner()));

    if (CommonUtilities.hasValue(lRoleMasterBean.getCategory())) lSql.append(" AND RMCATEGORY = ")
        .append(DBHelper.getInstance().formatString(lRoleMasterBean.getCategory()));

    RoleMasterBean lRoleMasterBeanDB = (RoleMasterBean) this.roleMasterDAO.find(lConnection, lSql.toString());

    if (lRoleMasterBeanDB == null || lRoleMasterBeanDB.getId() == null) {
      throw new CommandException("Record not found.");
    }

    // The helper checks the stored row, not the request values, against the logged-in user before
    // anything is deleted.
    AccessControlHelper.getInstance().validateForRoleDelete(lUserBean, lRoleMasterBeanDB);

    //First check if this role is assigned to anyone
    lSql = new StringBuilder("SELECT * FROM appuserroles WHERE AURRECORDVERSION > 0");

    lSql.append(" AND AURRMID = ").append(lRoleMasterBeanDB.getId());

    // A single active assignment of this role to any user is enough to refuse the delete.
    AppUserRolesBean lAppUserRolesBean = (AppUserRolesBean) this.appUserRolesDAO.find(lConnection, lSql.toString());

    if (lAppUserRolesBean != null && lAppUserRolesBean.getId() != null) throw new CommandException("Cannot Delete.Role assigned to user.");

    // The role row is deleted first; its mappings are then loaded and deleted as one collection
    // through the same context connection.
    this.roleMasterDAO.delete(lConnection, lRoleMasterBeanDB);

    lSql = new StringBuilder("SELECT * FROM roleactionmappings WHERE RAMRECORDVERSION > 0");

    lSql.append(" AND RAMRMID = ").append(lRoleMasterBeanDB.getId());

    CommonCollection lRoleActionMappings = this.roleActionMappingDAO.findCollection(lConnection, lSql.toString());
    this.roleActionMappingDAO.delete(lConnection, lRoleActionMappings);

    //Delete from memory db
    lMemoryDBConnection.deleteRow(RoleMasterBean.ENTITY_NAME, "RMId", lRoleMasterBean);

    // Each mapping deleted from the database is also removed from the memory table, keyed by
    // RAMId.
    for (int lPtr = 0; lPtr < lRoleActionMappings.size(); lPtr++) {
      RoleActionMappingsBean lRoleActionMappingsBean = (RoleActionMappingsBean) lRoleActionMappings.getBean(lPtr);
      lMemoryDBConnection.deleteRow(RoleActionMappingsBean.ENTITY_NAME, "RAMId", lRoleActionMappingsBean);
    }

    pCommandContext.getCommandResponse().setResponseText("0|Deleted Successfully");
  }

  protected void getGUIResourceListForUser(CommandContext pCommandContext) throws Exception {
    CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
    CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
    ArrayList lMessageBeans = lCommandRequest.getMessageBeans();

    MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
    MemoryTable lAppUserTable = lMemoryDBManager.getTable("AppUser");
    Long lUserId = lCommandRequest.getParameterAsLong("AUId");
    IUserBean lAppUserBean = null;

    CommonRequestMessageBean lCommonRequestMessageBean = null;

    if (lMessageBeans != null && !lMessageBeans.isEmpty()) {
      for (Iterator iterator = lMessageBeans.iterator(); iterator.hasNext();) {
        Object lObject = iterator.next();
        IMessageBean lMessageBean = (IMessageBean) lObject;

        if (CommonRequestMessageBean.MESSAGE_CODE.equals(lMessageBean.getMessageCode())) {
          lCommonRequestMessageBean = (CommonRequestMessageBean) lMessageBean;
          break;
        }
      }
    }

    // The user id comes from the AUId parameter or the message bean; when both are missing, the
    // logged-in user is used.
    if (lCommonRequestMessageBean != null && lUserId == null) {
      lUserId = lCommonRequestMessageBean.getParameterAsLong("AUId");
    }

    if (lUserId == null) {
      lAppUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
    } else {
      // Looks the user up in the in-memory AppUser table, not in the database; an unknown id ends
      // with "User not found."
      lAppUserBean = (IUserBean) lAppUserTable.selectSingleRow("AUId", new Long[] { lUserId });
      if (lAppUserBean == null || lAppUserBean.getId() == null) {
        throw new CommandException("User not found.");
      }
    }

    ArrayList<ActionBean> lActionsList = AccessControlHelper.getInstance().getActions(lAppUserBean);
    // An empty result is reported as an error rather than returned as an empty response.
    if (lActionsList == null || lActionsList.isEmpty()) {
      throw new CommandException("No actions found for user.");
    }

    StringBuilder lMessage = new StringBuilder();
    for (ActionBean lActionBean : lActionsList) {
      // Actions with null ids are skipped; each remaining action gives one message
      // "id|name|guiResourceList".
      if (lActionBean != null && lActionBean.getId() != null) {
        lMessage.append(lActionBean.getId()).append("|");
        lMessage.append(lActionBean.getName()).append("|");
        lMessage.append(lActionBean.getGuiResourceList());
        lCommandResponse.addMessageString(lMessage.toString());
        lMessage.delete(0, lMessage.length());
      }
    }
  }

  @Override
  public boolean isLoginRequired(CommandContext pCommandContext) {
    String lCommandName = pCommandContext.getCommandName();
    // Only saving a role, deleting a role and listing a user's GUI resources require a login;
    // every other command returns false here.
    return COMMAND_SAVEROLE.equals(lCommandName) || COMMAND_DELETEROLE.equals(lCommandName)
        || COMMAND_GETGUIRESOURCELISTFORUSER.equals(lCommandName);
  }

  @Override
  public boolean isTransactionRequired(CommandContext pCommandContext) {
    // Every command in this class asks for a transaction, including the read-only lists.
    return true;
  }

}
