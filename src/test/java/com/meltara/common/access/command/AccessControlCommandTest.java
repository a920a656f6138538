/*
 * Checks role-based access control end to end through the back end's command interface: action
 * groups per user type or role category, saving, listing and deleting roles, and the grant or
 * denial of secure commands that follows. The second test creates a role, inserts a user holding
 * it straight into the database and reloads the memory tables so access control sees the new rows.
 * It then logs in as that user and shows that the role's single action is allowed while another
 * secure command is refused. Replies have the shape "status|message" or "status||count~rows", and
 * status 0 means success.
 */
package com.meltara.common.access.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.BackEnd;
import com.meltara.common.access.bean.AppUserRolesBean;
import com.meltara.common.access.dao.AppUserRolesDAO;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.user.bean.AppUserBean;
import com.meltara.common.user.dao.AppUserDAO;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class AccessControlCommandTest {

	@Test
	void actionGroupsComeFromTheRegistryStructureLists() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		// User type 2 gives exactly one group holding action 3. Role category 1 returns more than
		// one group, so only the Administration group is checked, by containment.
		assertEquals("0|~Reference data|3|Reference code values", lClient.cmd("GetActionMasterForUserType", "AUType", "2"));
		assertTrue(lClient.cmd("GetActionMasterForUserType", "MBean", "CRM|RMCategory=1").contains("~Administration|1|Roles"));
	}

	@Test
	void rolesGrantSecureCommandsToTheirUsers() throws Exception {
		BackEnd.Client lAdmin = BackEnd.client();
		String lKey = lAdmin.login("admin", "Admin@123");
		String lName = "role" + System.nanoTime();
		// TotalBeans 1 with RAMActionId0 3 maps exactly one action, id 3, to the new role.
		assertEquals("0|Saved Successfully", lAdmin.cmd("SaveRole", "LoginKey", lKey, "RMName", lName, "RMCategory", "1", "RMStatus", "1", "TotalBeans", "1", "RAMActionId0", "3"));
		// The name is unique to this run through System.nanoTime, so a second save with the same
		// name can only hit the duplicate-name check.
		assertEquals("1|Role with the given name already exists.", lAdmin.cmd("SaveRole", "LoginKey", lKey, "RMName", lName));
		String lList = lAdmin.cmd("ListRoles", "RMName", lName, "FieldIds", "0,1");
		assertTrue(lList.matches("0\\|\\|1~\\d+\\|" + lName + "~"), lList);
		// Splitting "0||1~id|name~" on '~' and '|' gives "0", "", "1", id, name, so index 3 is the
		// role id.
		String lRoleId = lList.split("[~|]")[3];
		assertTrue(lAdmin.cmd("ListRoleMasterForLOV", "RMCategory", "1").contains("~" + lRoleId + "|" + lName));
		assertTrue(lAdmin.cmd("GetRoleActionMapping", "RAMRMId", lRoleId, "FieldIds", "1,2").equals("0|~" + lRoleId + "|3"));

		// a user holding only this role (action 3: reference code values)
		AppUserBean lUser = new AppUserBean();
		lUser.setLoginId(lName);
		lUser.setPassword1(CommonUtilities.encryptSHA("Pass@123"));
		lUser.setPasswordUpdatedAt1(new Timestamp(System.currentTimeMillis()));
		lUser.setStatus(1L);
		lUser.setType(2L);
		lUser.setFlags(0L);
		AppUserRolesBean lUserRole = new AppUserRolesBean();
		try (Connection lConnection = DBHelper.getInstance().getConnection()) {
			new AppUserDAO().insert(lConnection, lUser, true);
			lUserRole.setAUId(lUser.getId());
			lUserRole.setRMId(Long.valueOf(lRoleId));
			new AppUserRolesDAO().insert(lConnection, lUserRole, true);
		}
		// The DAO inserts reach only the database, so both tables are reloaded before the new
		// user's resources are asked for.
		MemoryDBManager.getInstance().reloadTable("AppUser");
		// access control reads the reloaded table, as a node does on another node's ReloadTable
		MemoryDBManager.getInstance().reloadTable("AppUserRoles");
		assertEquals("0|~3|Reference code values|refcodevalues.html", lAdmin.cmd("GetGUIResourceListForUser", "LoginKey", lKey, "AUId", String.valueOf(lUser.getId())));

		String lCode = "ACL" + System.nanoTime();
		assertEquals("0|Saved Successfully", lAdmin.cmd("SaveRefCodes", "LoginKey", lKey, "RECCode", lCode));
		// The LOV reply is cut down by regex to the id just before the new code. For example
		// "...~57|ACL123~..." gives "57".
		String lRecId = lAdmin.cmd("ListRefCodessForLOV", "LoginKey", lKey).replaceAll(".*~(\\d+)\\|" + lCode + "~.*", "$1");
		String lUserKey = BackEnd.client().login(lName, "Pass@123");
		// Both calls go through the admin client but carry the user's login key. The role grants
		// only action 3, so saving a reference code is refused, while saving a value under it
		// succeeds.
		assertEquals("1|Access denied.", lAdmin.cmd("SaveRefCodes", "LoginKey", lUserKey, "RECCode", lCode + "X"));
		assertEquals("0|Saved Successfully", lAdmin.cmd("SaveRefCodeValues", "LoginKey", lUserKey, "RCVRECId", lRecId, "RCVValue", "V"));

		// The role is still held by the user, so deleting it is blocked. A second role with no
		// users is created to exercise the delete path instead.
		assertEquals("1|Cannot Delete.Role assigned to user.", lAdmin.cmd("DeleteRole", "LoginKey", lKey, "RMId", lRoleId));
		assertEquals("0|Saved Successfully", lAdmin.cmd("SaveRole", "LoginKey", lKey, "RMName", lName + "b", "RMStatus", "1"));
		String lOtherId = lAdmin.cmd("ListRoles", "RMName", lName + "b", "FieldIds", "0").split("[~|]")[3];
		// A fresh client with no login key is turned away before any delete is tried.
		assertEquals("1|Not Logged in", BackEnd.client().cmd("DeleteRole", "RMId", lOtherId));
		assertEquals("0|Deleted Successfully", lAdmin.cmd("DeleteRole", "LoginKey", lKey, "RMId", lOtherId));
		assertEquals("0||0~", lAdmin.cmd("ListRoles", "RMId", lOtherId));
		lAdmin.cmd("DeleteRefCodes", "LoginKey", lKey, "RECId", lRecId, "RECRecordVersion", "1");

		// the role taken from the user in the database, then the table reloaded
		try (Connection lConnection = DBHelper.getInstance().getConnection();
				PreparedStatement lStatement = lConnection.prepareStatement("UPDATE appuserroles SET AURRecordVersion = 0 WHERE AURId = ?")) {
			lStatement.setLong(1, lUserRole.getId());
			lStatement.executeUpdate();
		}
		MemoryDBManager.getInstance().reloadTable("AppUserRoles");
		// The same call that succeeded above is refused once the reloaded table holds the zeroed
		// row.
		assertEquals("1|Access denied.", lAdmin.cmd("SaveRefCodeValues", "LoginKey", lUserKey, "RCVRECId", lRecId, "RCVValue", "W"));
	}
}
