/*
 * JTable whose cells never enter edit mode. The two-argument constructor also sets single-row
 * selection, grid colour, next-column auto-resize and preferred column widths.
 */
package com.meltara.common.gui;

import java.awt.Color;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public class NonEditableTable extends JTable
{
    private int[] colWidths;

    public NonEditableTable()
    {
        super();
    }

    public NonEditableTable(DefaultTableModel pDefaultTableModel)
    {
        super(pDefaultTableModel);
    }

    public NonEditableTable(DefaultTableModel pDefaultTableModel, int[] pColWidths)
    {
        super(pDefaultTableModel);
        this.colWidths = pColWidths;
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.setCellSelectionEnabled(false);
        this.setRowSelectionAllowed(true);
        this.setAutoResizeMode(AUTO_RESIZE_NEXT_COLUMN);
        this.setGridColor(Color.gray);
        // Widths are applied by column index, so the array must not have more entries than the
        // model has columns. A null array leaves the default widths.
        for(int i=0; pColWidths!=null && i<pColWidths.length; ++i) {
            this.getColumnModel().getColumn(i).setPreferredWidth(pColWidths[i]);
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.JTable#isCellEditable(int, int)
     */
    public boolean isCellEditable(int pRow, int pCol) {
        // Returning false for every cell blocks editing regardless of what the model allows.
        return false;
    }
}
