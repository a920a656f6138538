/*
 * Builds lookup tables of actions from registry structure lists, then works out which actions a
 * user may perform by joining the user-role, role master and role-action mapping memory tables.
 * Actions are indexed three ways: by id, by "userType^groupId", and by server resource name, which
 * is matched against command names. getActions walks user to roles to mappings to actions, and
 * hasAccess checks those actions against the ids stored for a command. The singleton must be
 * created through getInstance(String) before the no-argument getInstance returns anything other
 * than null.
 */
package com.meltara.common.access;

import com.meltara.common.access.bean.ActionBean;
import com.meltara.common.access.bean.AppUserRolesBean;
import com.meltara.common.access.bean.RoleActionMappingsBean;
import com.meltara.common.access.bean.RoleMasterBean;
import com.meltara.common.base.IAccessControlHelper;
import com.meltara.common.memdb.MemoryDBException;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * 
 * This class is the helper for all access control related processing.
 */

public class AccessControlHelper implements IAccessControlHelper {
	
	/**
	 * Volatile so the unlocked check in getInstance(String) sees the instance only after
	 * initialize has finished.
	 */
	protected static volatile AccessControlHelper 			accessControlHelper 		= null;
	
	public static final String								REGISTRY_ACTIONGROUPS 				= "common.admin.actiongrouplist";
	public static final String								REGISTRY_ACTIONS 					= "common.admin.actionslist";
	
	public static final String								REGISTRY_KEY_ACTIONGROUPID 			= "actiongroupid";
	public static final String								REGISTRY_KEY_ACTIONGROUPNAME 		= "actiongroupname";
	
	public static final String								REGISTRY_KEY_ACTIONID 				= "actionid";	
	public static final String								REGISTRY_KEY_ACTIONSEQNO 			= "seqno";
	public static final String								REGISTRY_KEY_ACTIONNAME 			= "actionname";
	public static final String								REGISTRY_KEY_ACTIONUSERTYPELIST 	= "actionusertypelist";
	public static final String								REGISTRY_KEY_ACTIONGUIRESLIST 		= "actionguiresourcelist";
	public static final String								REGISTRY_KEY_ACTIONSVRRESLIST 		= "actionserverresourcelist";
	
	/**
	 * Key is the trimmed user type, a caret, then the group id, for example "ADMIN^5"; the value
	 * maps action id to action.
	 */
	protected HashMap<String, HashMap<Long, ActionBean>>	userTypeGroupWiseMap 		= null;
	protected HashMap<Long, String>							groupNameMapById			= null;
	protected HashMap<Long, ActionBean>						actionsById					= null;
	
	protected MemoryTable									roleMasterTable;
	protected MemoryTable									roleActionMappingsTable;
	protected MemoryTable									appUserRolesTable;
	
	/**
	 * Maps a server resource name to the distinct action ids (Long) that list it.
	 */
	private HashMap<String, ArrayList>						commandWiseActionIdList     = null;
	
	
	/**
	 * Get the singleton instance of this implementation class, creating and initializing it on first use.
	 * @param pClassName - The class name of the implementation. Passing a null here implies the usage of the default implementation.
	 * @return - The singleton instance.
	 * @throws Exception
	 */
	public static AccessControlHelper getInstance(final String pClassName) throws Exception {
		if(accessControlHelper == null) {
			synchronized (AccessControlHelper.class) {
				if(accessControlHelper == null) {
					AccessControlHelper lHelper;
					if(pClassName == null) {
						lHelper = new AccessControlHelper();
					} else {
						// The named class must have an accessible no-argument constructor and
						// extend this class, or the cast fails.
						lHelper = (AccessControlHelper) Class.forName(pClassName).newInstance();
					}
					// Initialization runs before the field is assigned; if it throws, the field
					// stays null and a later call tries again.
					lHelper.initialize();
					accessControlHelper = lHelper;
				}
			}
		}
		return accessControlHelper;
	}
	
	protected AccessControlHelper() {
		
	}

	/**
	 * Returns null until getInstance(String) has completed once.
	 */
	public static AccessControlHelper getInstance() {
		return accessControlHelper;
	}
	
	@SuppressWarnings("unchecked")
	protected void initialize() {
		userTypeGroupWiseMap 						= 	new HashMap<String, HashMap<Long, ActionBean>>();
		groupNameMapById 							= 	new HashMap<Long, String>();
		actionsById 								= 	new HashMap<Long, ActionBean>();
		
		MemoryDBManager lMemoryDBManager 			=   MemoryDBManager.getInstance();
		roleMasterTable								= 	lMemoryDBManager.getTable(RoleMasterBean.ENTITY_NAME);
		roleActionMappingsTable						=	lMemoryDBManager.getTable(RoleActionMappingsBean.ENTITY_NAME);
		appUserRolesTable							=	lMemoryDBManager.getTable(AppUserRolesBean.ENTITY_NAME);
		
		commandWiseActionIdList = new HashMap<String, ArrayList> ();
		
		// Each entry is a hash keyed by the REGISTRY_KEY_ constants above.
		HashMap lActions[] = RegistryHelper.getInstance().getStructureList(REGISTRY_ACTIONS);
		HashMap lActionGroups[] = RegistryHelper.getInstance().getStructureList(REGISTRY_ACTIONGROUPS);
		HashMap lActionGroupHashes[] = lActionGroups;
		for(HashMap lHash : lActionGroupHashes) {
			final Long 		lId 			= 	(Long) 	lHash.get(REGISTRY_KEY_ACTIONGROUPID);
			final String 	lName 			= 	(String) 	lHash.get(REGISTRY_KEY_ACTIONGROUPNAME);
			// Groups lacking an id or a non-empty name are left out, so getGroupName and
			// getGroupIdList never see them.
			if(lId != null && CommonUtilities.hasValue(lName)) {
				groupNameMapById.put(lId, lName);
			}			
		}
		
		
		ArrayList       lActionList		=	null;
		String   		lSvrRes			= 	null;
		String[]   		lSvrResList		= 	null;
		
		HashMap lActionHashes[] = lActions;
		for(HashMap lHash : lActionHashes) {		
			ActionBean lActionBean = new ActionBean();
			populateActionBean(lActionBean, lHash);
			if(lActionBean.getId() != null) {
				actionsById.put(lActionBean.getId(), lActionBean);
			}
			// Only actions with a group id and a user type list reach the user-type index and the
			// command index; any other action is findable only by id.
			if(lActionBean.getGroupId() != null && CommonUtilities.hasValue(lActionBean.getUserTypeList())) {
				final String[] lUserTypeList = CommonUtilities.splitString(lActionBean.getUserTypeList(), ",");
				for(String lUserType: lUserTypeList) {					
					if(CommonUtilities.hasValue(lUserType)) {
						// Trimming makes " ADMIN" and "ADMIN" share a key, so an action for group
						// 5 with types "ADMIN, USER" lands under "ADMIN^5" and "USER^5".
						final String lKey = lUserType.trim() + "^" + lActionBean.getGroupId();						
						HashMap<Long, ActionBean> lList = userTypeGroupWiseMap.get(lKey);
						if(lList == null) {
							lList = new HashMap<Long, ActionBean>();
							userTypeGroupWiseMap.put(lKey, lList);
						}
						// An action without an id still creates the key's map, which then stays
						// empty for that action.
						if(lActionBean.getId() != null) {
							lList.put(lActionBean.getId(), lActionBean);
						}
					}
				}
				
				lActionList 			=   null;
				lSvrRes 				= 	null;
				lSvrResList 			= 	null;
				lSvrRes 				= 	lActionBean.getSvrResourceList();
				
				if(CommonUtilities.hasValue(lSvrRes)) {
					// Resource names are split but not trimmed, so hasAccess finds them only when
					// the command name matches exactly.
					lSvrResList = lSvrRes.split(",");
					
					if(lSvrResList != null && lSvrResList.length > 0) {
						for (int lPtr = 0; lPtr < lSvrResList.length; lPtr++) {						
							// The list is cleared at the end of each pass, so a resource not yet
							// in the map always gets its own new list.
							if(commandWiseActionIdList.containsKey(lSvrResList[lPtr])) {
								lActionList = commandWiseActionIdList.get(lSvrResList[lPtr]);
							}
							
							if(lActionList == null) {
								lActionList = new ArrayList();
								commandWiseActionIdList.put(lSvrResList[lPtr],lActionList);
							}
							// Keeps ids distinct when a resource repeats, for example "save,save".
							if(!lActionList.contains(lActionBean.getId())) {
								lActionList.add(lActionBean.getId());
							}
							lActionList = null;
						}
					}
				}
			}
		}
	}
	
	public ActionBean[] getActionList(final String pUserType, final Long pGroupId) {
		// Builds the key as initialize does, but without trimming pUserType; a null group id gives
		// a key ending in "null", which the index never holds.
		final String lKey = pUserType + "^" + pGroupId;
		final HashMap<Long, ActionBean> lActionHash = userTypeGroupWiseMap.get(lKey);
		if(lActionHash != null) {
			final Collection<ActionBean> lCollection = lActionHash.values();
			final ArrayList<ActionBean> lList = new ArrayList<ActionBean>(lCollection);
			// Order follows HashMap iteration and is not defined.
			return lList.toArray(new ActionBean[0]);
		}
		return new ActionBean[0];
	}
	
	public String getGUIResourceList(final IUserBean pAppUserBean) throws MemoryDBException {
		final ArrayList<ActionBean> lActionsList = getActions(pAppUserBean);
		final StringBuilder lMessage = new StringBuilder();		
		for(ActionBean lActionBean : lActionsList) {
			lMessage.append(lActionBean.getGuiResourceList());
			lMessage.append(",");
		}
		// Drops the trailing comma, so actions with "a,b" and "c" give "a,b,c"; a user with no
		// actions gets an empty string.
		if(lMessage.length() > 0) {
			lMessage.setLength(lMessage.length() - 1);
		}
		return lMessage.toString();
	}
	
	public String getGroupName(final Long pGroupId) {
		String lName = null;
		if(pGroupId != null) {
			lName = groupNameMapById.get(pGroupId);
		}
		return lName;
	}
	
	public Long[] getGroupIdList() {
		// we will not have separate list for groups
		// so, the groupNameMapById will contain the id,name information
		// it is okay to get id back as key from that map
		final Set<Long> lKeys = groupNameMapById.keySet();
		// Ids come back in HashMap key order.
		final Long[] lList = lKeys.toArray(new Long[0]);
		return lList;
	}
	
	public ActionBean getAction(final Long pActionId) {
		ActionBean lActionBean = null;
		if(pActionId != null) {
			lActionBean = actionsById.get(pActionId);
		}
		return lActionBean;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<ActionBean> getActions(final IUserBean pAppUserBean) throws MemoryDBException {

		final ArrayList<ActionBean> lReturnList = new ArrayList<ActionBean>();
		RoleActionMappingsBean lRoleActionMasterBean = null;
		
		// The same filter variable is later reused to hold each role id.
		Long lFilter[] = new Long[] { pAppUserBean.getId()};
		
		
		// With the default null category, getActions applies neither the role category check nor
		// the action user type check.
		final String lType = getUserCategory(pAppUserBean);
		
		Vector lAppUserRoleList = MemoryDBManager.getInstance().getTable(AppUserRolesBean.ENTITY_NAME).selectRow("AURAUId", lFilter);		
		
		for (Object lObject : lAppUserRoleList) {
			final AppUserRolesBean 	lAppUserRolesBean = (AppUserRolesBean) lObject;
			lFilter = new Long[] { lAppUserRolesBean.getRMId() };
			final RoleMasterBean 	lRoleMasterBean  =  getRoleMasterBean(lFilter);
			
			// Roles that cannot be found, are disabled, or belong to another category add no
			// actions.
			if(lRoleMasterBean == null || lRoleMasterBean.getStatus().equals(RoleMasterBean.STATUS_DISABLED_LONG) || (CommonUtilities.hasValue(lType) && !lType.equals(lRoleMasterBean.getCategory()))) {
				continue;
			}
			
			Vector lRoleList = 	MemoryDBManager.getInstance().getTable(RoleActionMappingsBean.ENTITY_NAME).selectRow("RAMRMId", lFilter);
			
			for (Object lRoleObject : lRoleList) {	
				lRoleActionMasterBean = (RoleActionMappingsBean) lRoleObject;
				ActionBean lActionBean = getAction(lRoleActionMasterBean.getActionId());				
				
				if(lActionBean != null && lActionBean.getId() != null) {					
					// When a category is set, an action that lists user types is kept only if one
					// entry equals the category exactly.
					if(CommonUtilities.hasValue(lType) && CommonUtilities.hasValue(lActionBean.getUserTypeList())) {
						final String[] lUserTypeList = CommonUtilities.splitString(lActionBean.getUserTypeList(), ",");
						boolean lHasAccess = false;
						for(String lUserType: lUserTypeList) {
							if(lType.equals(lUserType)) {
								lHasAccess = true;
								break;
							}
						}
						if(!lHasAccess) {
							continue;
						}
					}
					
					// getAction hands back the single stored instance, so an action reached
					// through two roles is added once.
					if (!lReturnList.contains(lActionBean))
						lReturnList.add(lActionBean);
				}
			}
		}
		return lReturnList;
	}	
	
	public RoleMasterBean getRoleMasterBean(final Long pFilter[]) {
		try {
			// A lookup failure is turned into null, which getActions treats the same as a missing
			// role.
			return (RoleMasterBean) MemoryDBManager.getInstance().getTable(RoleMasterBean.ENTITY_NAME).selectSingleRow("RMId", pFilter);
		} catch (MemoryDBException e) {
			return null;
		}
	}
	
	/**
	 * Registry values are cast directly, so an entry of the wrong type throws ClassCastException
	 * during initialize.
	 */
	public void populateActionBean(ActionBean pActionBean, HashMap pHashMap) {
		pActionBean.setId							((Long)     pHashMap.get(REGISTRY_KEY_ACTIONID));
		pActionBean.setName						((String)   pHashMap.get(REGISTRY_KEY_ACTIONNAME));
		pActionBean.setGroupId						((Long)     pHashMap.get(REGISTRY_KEY_ACTIONGROUPID));
		pActionBean.setUserTypeList				((String)   pHashMap.get(REGISTRY_KEY_ACTIONUSERTYPELIST));
		pActionBean.setGuiResourceList				((String)   pHashMap.get(REGISTRY_KEY_ACTIONGUIRESLIST));
		pActionBean.setSvrResourceList				((String)   pHashMap.get(REGISTRY_KEY_ACTIONSVRRESLIST));
	}
	
	/**
	 * Prints each group name followed by the action, only for actions whose group has a recorded
	 * name.
	 */
	public void debugPrint() {
		final Set<String> lKeys = userTypeGroupWiseMap.keySet();
		final Iterator<String> lIterator = lKeys.iterator();
		while(lIterator.hasNext()) {
			final String lKey = lIterator.next();
			final HashMap<Long, ActionBean> lActionHash = userTypeGroupWiseMap.get(lKey);
			final Collection<ActionBean> lCollection = lActionHash.values();
			for (ActionBean lActionBean : lCollection) {
				if(groupNameMapById.containsKey(lActionBean.getGroupId())) {
					System.out.println(groupNameMapById.get(lActionBean.getGroupId()));
					System.out.println(lActionBean.getAsString(null));
				}
			}
		}
	}
	
	@Override
	public boolean hasAccess(final String pCommandName, final IUserBean pAppUserBean) {
		boolean lHasAccess = false;
		// An empty command name, a null user or a user without an id gives false with no lookups.
		if(CommonUtilities.hasValue(pCommandName) && pAppUserBean != null && pAppUserBean.getId() != null) {
			try {
				// An unknown command gives a null list; the exception this raises in the loop is
				// caught and the result stays false.
				final ArrayList lActionIds = commandWiseActionIdList.get(pCommandName);
				
				final ArrayList<ActionBean> lActionsList = getActions(pAppUserBean);
				for(ActionBean lActionBean : lActionsList) {
					// The check comes before the assignment so that a true result is never
					// overwritten by a later action.
					if(lHasAccess) {
						break;
					}
					lHasAccess = lActionIds.contains(lActionBean.getId());
				}
			} catch(final Exception lEx) {
				
			}
		}
		return lHasAccess;
	}
	
	/**
	 * Returning null switches off category filtering in getActions; a subclass can return a
	 * category to restrict roles and actions.
	 */
	public String getUserCategory(final IUserBean pAppUserBean) {
		return null;
	}
	
	/**
	 * No extra filters are applied here.
	 */
	public void setAdditionalRoleFilters(final RoleMasterBean pFilterBean, final IUserBean pUserBean) {
		
	}	
	
	/**
	 * Accepts every role save by returning without throwing.
	 */
	public void validateForRoleSave(final IUserBean pAppUserBean, final RoleMasterBean pNewRoleMasterBean, final RoleMasterBean pOldRoleMasterBean) throws Exception {
		
	}
	
	/**
	 * Accepts every role delete by returning without throwing.
	 */
	public void validateForRoleDelete(final IUserBean pAppUserBean, final RoleMasterBean pRoleMasterBean) throws Exception {
		
	}
	
	/**
	 * Builds the default helper and dumps the user-type index; the registry and memory tables it
	 * reads must already be available.
	 */
	public static void main(final String[] args) throws Exception {
		AccessControlHelper lAccessControlHelper = AccessControlHelper.getInstance(null);
		lAccessControlHelper.debugPrint();
	}
}
