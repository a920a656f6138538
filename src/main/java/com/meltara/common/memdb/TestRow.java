/*
 * Minimal four-column row used by MemoryTable.main, exposing values by column name constant or by
 * position, with transaction hooks that do nothing.
 */
package com.meltara.common.memdb;

import com.meltara.common.user.bean.UserFormatsBean;

public class TestRow implements IMemoryTableRow {
    public static final String f_Id = "id";
    public static final String f_Name = "name";
    public static final String f_DeptId = "deptid";
    public static final String f_Level = "level";

    private Long id;
    private String name;
    private Long deptId;
    private Long level;

    public TestRow(Long pId, String pName, Long pDeptId, Long pLevel) {
        id = pId;
        name = pName;
        deptId = pDeptId;
        level = pLevel;
    }

    public String getEntityName() {
        return "TEST";
    }

    public Object getColumnValue(String pColumnName) {
        // Names are compared with equals on the argument, so a null name throws; unknown names
        // give null.
        if(pColumnName.equals(f_Id))  return id;
        if(pColumnName.equals(f_Name))  return name;
        if(pColumnName.equals(f_DeptId))  return deptId;
        if(pColumnName.equals(f_Level)) return level;
        return null;
    }

    public Object getColumnValue(int pColumnIndex) {
        // Positions are 1-based: 1 id, 2 name, 3 deptId, 4 level; 0 or anything above 4 gives
        // null.
        if(pColumnIndex == 1)  return id;
        if(pColumnIndex == 2)  return name;
        if(pColumnIndex == 3)  return deptId;
        if(pColumnIndex == 4) return level;
        return null;
    }

    public void backup() {
    }

    public void rollback() {
    }

    public void commit() {
    }

    public void fill(String pMessage, UserFormatsBean pUserPreferenceBean) {
    }

    public String getAsString(UserFormatsBean pUserPreferenceBean) {
        return toString();
    }

    public String toString() {
        // Fields joined with pipes, e.g. 1|one|1001|11; a null field prints as null.
        return id + "|" + name + "|" + deptId + "|" + level;
    }
}
