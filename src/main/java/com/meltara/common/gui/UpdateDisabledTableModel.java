package com.meltara.common.gui;

import javax.swing.table.DefaultTableModel;

// TableModel that disables updates in the JTable.
public class UpdateDisabledTableModel
    extends DefaultTableModel
{
    public UpdateDisabledTableModel()
    {
    }

    /**
     * Every cell is read-only, so the table never opens an editor.
     */
    public boolean isCellEditable(int pRow, int pCol)
    {
        return false;
    }
}
