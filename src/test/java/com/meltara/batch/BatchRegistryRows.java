package com.meltara.batch;

import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a test's own value rows under the seeded registry entries (e.g. a keyed structure for the
 * test's job code, or a push entry for a stand-in on a free port), reloads the registry, and
 * removes the rows again.
 */
public class BatchRegistryRows {

	private static final List<Long> ids = new ArrayList<Long>();

	public static synchronized void add(String pEntryName, String pKey, String pValue) throws Exception {
		RegistryEntryBean lEntry = (RegistryEntryBean) MemoryDBManager.getInstance().getTable(RegistryEntryBean.ENTITY_NAME)
				.selectSingleRow("REName", new String[] { pEntryName });
		try (Connection lConnection = DBHelper.getInstance().getConnection();
				PreparedStatement lStatement = lConnection.prepareStatement("INSERT INTO registryentryvalues (REVId, REVREId, REVSeqNo, REVKey, REVValue,"
						+ " REVRecordCreator, REVRecordCreateTime, REVRecordVersion) VALUES (?, ?, 100, ?, ?, 1, now(), 1)")) {
			Long lId = DBHelper.getInstance().getUniqueNumber(lConnection, "RegistryEntryValues.REVId");
			lStatement.setLong(1, lId);
			lStatement.setLong(2, lEntry.getId());
			lStatement.setString(3, pKey);
			lStatement.setString(4, pValue);
			lStatement.executeUpdate();
			ids.add(lId);
		}
		RegistryHelper.dropInstance();
		RegistryHelper.getInstance();
	}

	public static synchronized void removeAll() throws Exception {
		try (Connection lConnection = DBHelper.getInstance().getConnection();
				PreparedStatement lStatement = lConnection.prepareStatement("DELETE FROM registryentryvalues WHERE REVId = ?")) {
			for (Long lId : ids) {
				lStatement.setLong(1, lId);
				lStatement.executeUpdate();
			}
		}
		ids.clear();
		RegistryHelper.dropInstance();
		RegistryHelper.getInstance();
	}
}
