package com.meltara.common.user;

import com.meltara.common.access.dao.AppUserRolesDAO;
import com.meltara.common.access.dao.RoleActionMappingsDAO;
import com.meltara.common.access.dao.RoleMasterDAO;
import com.meltara.common.memdb.IMemoryDBLoader;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.memdb.TransactionLogEntry;
import com.meltara.common.user.dao.AppUserDAO;
import com.meltara.common.user.dao.LoginHistoryDAO;
import com.meltara.common.user.dao.OneTimePasswordDAO;
import com.meltara.common.user.dao.SecuritySettingDAO;
import com.meltara.common.user.dao.UserInfoDAO;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Loads the memory tables of the login and access jobs from their DAOs (server.login.memoryloader).
 * A null table name loads them all; a name of another table is ignored, except the reload names
 * of the registry and reference codes.
 */
public class UserMemoryDBLoader implements IMemoryDBLoader {

	public static Logger logger = Logger.getLogger(UserMemoryDBLoader.class);

	public static final String[] TABLES = { "AppUser", "LoginHistory", "SecuritySetting", "OneTimePassword", "UserInfo",
			"RoleMaster", "RoleActionMappings", "AppUserRoles" };

	public void loadTable(String pTableName, boolean pLazyLoad) throws Exception {
		// The registry and reference codes reload through the handlers RegistryHelper and RefMasterHelper
		// register for ReloadRegistry and ReloadRefCodeMaster.
		if (pTableName != null && MemoryDBManager.getInstance().isInNotifyOnlyList(pTableName)) {
			MemoryDBManager.getInstance().notifyRecord(pTableName, TransactionLogEntry.RELOAD_TABLE, null);
			return;
		}
		Connection lConnection = DBHelper.getInstance().getConnection();
		try {
			for (String lTableName : TABLES) {
				if ((pTableName == null) || pTableName.equals(lTableName)) {
					logger.info("Loading memory table " + lTableName);
					MemoryDBManager.getInstance().addTable(getMemoryTable(lConnection, lTableName), true);
				}
			}
		} finally {
			lConnection.close();
		}
	}

	private MemoryTable getMemoryTable(Connection pConnection, String pTableName) throws Exception {
		switch (pTableName) {
		case "AppUser":
			return new AppUserDAO().getMemoryTable(pConnection);
		case "LoginHistory":
			return new LoginHistoryDAO().getMemoryTable(pConnection);
		case "SecuritySetting":
			return new SecuritySettingDAO().getMemoryTable(pConnection);
		case "OneTimePassword":
			return new OneTimePasswordDAO().getMemoryTable(pConnection);
		case "UserInfo":
			return new UserInfoDAO().getMemoryTable(pConnection);
		case "RoleMaster":
			return new RoleMasterDAO().getMemoryTable(pConnection);
		case "RoleActionMappings":
			return new RoleActionMappingsDAO().getMemoryTable(pConnection);
		default:
			return new AppUserRolesDAO().getMemoryTable(pConnection);
		}
	}

	/**
	 * The loaded tables change only through the memory connections of the jobs, so nothing is to be
	 * done for a single record.
	 */
	public void notifyRecord(String pTableName, int pAction, String pPK) throws Exception {
	}
}
