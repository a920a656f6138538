/*
 * Swing internal frame for browsing and editing registry entries that are stored in database
 * tables. The constructor first calls initialize, which loads all live nodes, entries and entry
 * values into indexed memory tables and hands them to the export helper. It then builds a split
 * pane with Export and Import buttons and a tree on the left. A tree selection runs valueChanged,
 * which sets the structure, multi-value and keyed flags and gathers the value rows and structure
 * fields; constructForm then turns them into an editable grid on the right. Save copies the grid
 * back into the beans with updateBeans, writes them in one transaction with saveBeans, and redraws
 * the form.
 */
package com.meltara.common.registry.gui;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.registry.bean.RegistryEntryValueBean;
import com.meltara.common.registry.bean.RegistryNodeBean;
import com.meltara.common.registry.dao.RegistryEntryDAO;
import com.meltara.common.registry.dao.RegistryEntryValueDAO;
import com.meltara.common.registry.dao.RegistryNodeDAO;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * The frame acts as its own tree-selection, button and table-model listener; the fields below hold
 * the state of the last selected entry, and valueChanged, constructForm, addRow, updateBeans,
 * getValue and saveBeans all share it.
 */
public class RegistryEditorFrameSet extends JInternalFrame implements
		TableModelListener, TreeSelectionListener, ActionListener
{
	public static Logger			logger					= Logger
																.getLogger(RegistryEditorFrameSet.class);

	private JSplitPane				splitPane;
	private MemoryTable				nodesTable;
	private MemoryTable				entriesTable;
	private MemoryTable				entryValuesTable;
	private JPanel					rightPanel;

	private JButton					btnAdd;
	private JButton					btnSave;
	private JButton					btnDelete;
	private JButton					btnExport;
	private JButton					btnImport;

	private JFileChooser			fileChooser;

	/**
	 * Origin, in pixels, for the null-layout right panel; constructForm resets the xPos/yPos
	 * cursor to it each time it rebuilds the panel.
	 */
	private int						startX					= 10;
	private int						startY					= 10;

	private int						xPos;
	private int						yPos;
	/**
	 * Size of the Add and Save buttons; the padding is the gap between placed components.
	 */
	private int						width					= 80;
	private int						height					= 20;

	private int						xPadding				= 2;
	private int						yPadding				= 2;

	/**
	 * Last node picked in the tree; valueChanged(null) redraws from it after a save, and Export
	 * does nothing while it is null.
	 */
	private CustomTreeNode			currentNode;

	/**
	 * Entry shown in the grid; in the single-value case updateBeans writes the edited cell into it
	 * and saveBeans updates it.
	 */
	private RegistryEntryBean		registryEntryBean;


	/**
	 * Field entries of a structure, in the order their ids appear in the structure node's
	 * description; grid columns, addRow and getValue all depend on this one order.
	 */
	private ArrayList				structureEntryBeans;
	/**
	 * Value rows of a multi-value or keyed entry; grid row i always stands for element i, which
	 * updateBeans relies on.
	 */
	private Vector					valueBeans;

	private boolean					isStructure;
	private boolean					isMultiValue;
	private boolean					isKeyedValue;

	private JTable					dataGrid;
	
	/**
	 * Receives the three memory tables at the end of initialize and performs the file import and
	 * export.
	 */
	private RegistryExportHelper      registryExportHelper = null; 

	public RegistryEditorFrameSet()
	{
		// Runs before any component exists, so the memory tables are loaded before the tree, which
		// is given this frame, is created.
		initialize();

		splitPane = new JSplitPane();
		
		fileChooser = new JFileChooser();
		// When the UPLOADPATH system property has a value, the file chooser starts in that
		// directory.
		String lFileDirectory = System.getProperty("UPLOADPATH");
		if(CommonUtilities.hasValue(lFileDirectory))
		{
			fileChooser.setCurrentDirectory(new File(lFileDirectory));
		}
		
		JPanel lLeftPanel = new JPanel();

		lLeftPanel.setLayout(new BorderLayout());

		JPanel lButtonPanel = new JPanel();

		btnExport = new JButton("Export");
		btnExport.addActionListener(this);

		btnImport = new JButton("Import");
		btnImport.addActionListener(this);

		lButtonPanel.add(btnExport);
		lButtonPanel.add(btnImport);

		lLeftPanel.add(BorderLayout.NORTH, lButtonPanel);
		// The tree is given id 0, the same id exportRegistry uses when exporting the whole
		// registry.
		lLeftPanel.add(BorderLayout.CENTER, new GroupTree(new Long(0), this));

		splitPane.setLeftComponent(lLeftPanel);
		// Empty placeholder until an entry is selected and constructForm replaces it.
		splitPane.setRightComponent(new JPanel());

		getContentPane().add(splitPane, BorderLayout.CENTER);

		setVisible(true);
		setSize(750, 500);
		setTitle("Registry");

		// These are protected JInternalFrame fields, set directly rather than through their
		// setters.
		closable = true;
		resizable = true;
		maximizable = true;
	}

	/**
	 * One connection serves all three queries, and only rows whose record version is above 0 are
	 * loaded. If any step throws, the error is only logged, and the tables not yet built stay
	 * null. The connection is closed in the finally block whatever happens.
	 */
	public void initialize()
	{

		Connection lConnection = null;
		try
		{
		     registryExportHelper = new RegistryExportHelper(); 				     
			// ----- Load all nodes into memory
			nodesTable = new MemoryTable(RegistryNodeBean.ENTITY_NAME,
					RegistryNodeBean.class);

			// Build Indexes
			nodesTable.addIndex(RegistryNodeBean.f_Id, true,
					new int[] { RegistryNodeBean.idx_Id });

			// Only the id indexes are built with true; the parent and name indexes use false.
			nodesTable.addIndex(RegistryNodeBean.f_ParentId, false,
					new int[] { RegistryNodeBean.idx_ParentId });

			nodesTable.addIndex(RegistryNodeBean.f_Name, false,
					new int[] { RegistryNodeBean.idx_Name });

			RegistryNodeDAO lRegistryNodeDAO = new RegistryNodeDAO();
			lConnection = DBHelper.getInstance().getConnection();

			CommonCollection lCollection = lRegistryNodeDAO
					.findCollection(
							lConnection,
							"SELECT * FROM registrynodes WHERE RNRECORDVERSION > 0 ORDER BY 1");

			nodesTable.addRows(lCollection);

			// ----- Load all entries into memory
			entriesTable = new MemoryTable(RegistryEntryBean.ENTITY_NAME,
					RegistryEntryBean.class);

			// Build Indexes
			entriesTable.addIndex("REId", true, new int[] { 0 });

			// Entry indexes name raw column positions (0, 2, 1). Lookups elsewhere use the index
			// names: "REId" in getStructureEntries, so the names must stay as they are.
			entriesTable.addIndex("RERNId", false,
					new int[] { 2 });

			entriesTable.addIndex("REName", false,
					new int[] { 1 });

			RegistryEntryDAO lRegistryEntryDAO = new RegistryEntryDAO();

			lCollection = lRegistryEntryDAO
					.findCollection(
							lConnection,
							"SELECT * FROM registryentries WHERE RERECORDVERSION > 0 ORDER BY 1");

			entriesTable.addRows(lCollection);

			// ----- Load all entry values into memory
			entryValuesTable = new MemoryTable(RegistryEntryValueBean.ENTITY_NAME,
					RegistryEntryValueBean.class);

			// Build Indexes
			entryValuesTable.addIndex("REVId", true, new int[] { 0 });
			// Index over column 1; valueChanged uses "REVREId" to fetch every value row of an
			// entry, and saveBeans deletes through "REVId".
			entryValuesTable.addIndex("REVREId", false, new int[] { 1 });

			RegistryEntryValueDAO lRegistryEntryValueDAO = new RegistryEntryValueDAO();

			lCollection = lRegistryEntryValueDAO.findCollection(lConnection,
					"SELECT * FROM registryentryvalues WHERE REVRECORDVERSION > 0 "
							+ "ORDER BY 1");

			entryValuesTable.addRows(lCollection);
			
			// Reached only when all three loads succeed; otherwise the helper receives no tables.
			registryExportHelper.setEntriesTable(entriesTable);
            registryExportHelper.setNodesTable(nodesTable);
            registryExportHelper.setEntryValuesTable(entryValuesTable);
			
		}
		catch(Exception lException)
		{
			logger.error("Error while initializing", lException);
		}
		finally
		{
			try
			{
				if(lConnection != null)
					lConnection.close();
			}
			catch(Exception pException)
			{

			}
		}
	}

	/**
	 * With an event it records the picked node as currentNode; with null, as Save calls it, it
	 * redraws the form for currentNode. Registry nodes are ignored, so only entries open a form.
	 */
	public void valueChanged(TreeSelectionEvent pEvent)
	{

		CustomTreeNode lTreeNode = null;

		if(pEvent != null)
		{
			// Casts the last path element, so every node the tree holds must be a CustomTreeNode.
			lTreeNode = (CustomTreeNode) pEvent.getPath()
					.getLastPathComponent();
			currentNode = lTreeNode;
		}
		else
		{
			lTreeNode = currentNode;
		}

		// ..if there is no leaf selected, don't do anything..
		if(lTreeNode.isRegistryNode())
		{
			return;
		}

		registryEntryBean = (RegistryEntryBean) lTreeNode.getEntryBean();

		// Cleared before the early return below, so data from the previously shown entry is never
		// reused.
		structureEntryBeans = null;
		valueBeans = null;

		// ..check if 'RegistryEntryBean' exists..
		if(registryEntryBean == null)
		{
			return;
		}

		// ..populate the various flag fields..
		isStructure = registryEntryBean.getDatatType().intValue() == 0;
		isMultiValue = (registryEntryBean.getFlags().intValue() & 1) > 0;
		isKeyedValue = (registryEntryBean.getFlags().intValue() & 2) > 0;

		try
		{
			if(isMultiValue || isKeyedValue)
			{
				// ..get the value entries from the database..
				valueBeans = (Vector) entryValuesTable.selectRow("REVREId",
						new Long[] { registryEntryBean.getId() });
				// Sorted by the beans' natural order; the grid rows, and so the row-to-bean
				// pairing, follow this sorted order.
				Collections.sort(valueBeans);
			}

			if(isStructure)
			{
				// ..get all structure entries..
				structureEntryBeans = getStructureEntries(registryEntryBean
						.getStructureRnId());
			}

			// ..construct the form..
			constructForm();

		}
		catch(Exception lException)
		{
			logger.error(lException);
			lException.printStackTrace();
		}
	}

	/**
	 * Rebuilds the whole right panel from the current beans each time it is called, so cell edits
	 * not yet copied back by updateBeans would be lost; that is why Add calls updateBeans first.
	 */
	public void constructForm()
	{
		rightPanel = new JPanel();
		// With a null layout every component is placed by setBounds from the xPos/yPos cursor.
		rightPanel.setLayout(null);

		// ..add the standard buttons..
		xPos = startX;
		yPos = startY;

		if(isMultiValue || isKeyedValue)
		{
			// ..add the 'ADD' button..
			btnAdd = new JButton("Add");
			btnAdd.setBounds(xPos, yPos, width, height);
			btnAdd.addActionListener(this);
			rightPanel.add(btnAdd);
			// Add occupies 10..90, so Save starts at x = 10 + 80 + 2 = 92; without Add, Save sits
			// at x = 10.
			xPos += width + xPadding;
		}

		// ..add the 'SAVE' button..
		btnSave = new JButton("Save");
		btnSave.setBounds(xPos, yPos, width, height);
		btnSave.addActionListener(this);
		rightPanel.add(btnSave);

		// ..add the column headers..
		yPos += height + yPadding;
		xPos = startX;
		ArrayList<String> lColumnHeaderList = new ArrayList<String>();
		StringBuffer lDescription = new StringBuffer();
		// HTML text for the label: the entry description in bold and underlined, followed for
		// structures by a bullet list of each field's name and description.
		lDescription.append("<html><B><U>").append(
				registryEntryBean.getDescription()).append("</B></U>");

		if(isMultiValue || isKeyedValue)
		{
			// An extra first column for the sequence number or key; getValue skips it through its
			// offset of 1.
			lColumnHeaderList.add(isMultiValue ? "SeqNo" : "Key");
		}

		if(isStructure)
		{
			lDescription.append("<UL>");

			for(int lPtr = 0; lPtr < structureEntryBeans.size(); lPtr++)
			{
				RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean) structureEntryBeans
						.get(lPtr);
				// One column per structure field, in structureEntryBeans order.
				lColumnHeaderList.add(lRegistryEntryBean.getName());
				lDescription.append("<LI><B>").append(
						lRegistryEntryBean.getName()).append("</B> : ").append(
						lRegistryEntryBean.getDescription());

			}
			lDescription.append("</UL>");
		}
		else
		{
			lColumnHeaderList.add(registryEntryBean.getName());
		}

		lDescription.append("<html>");

		yPos += height + yPadding;

		String[] lColHeaders = new String[0];
		lColHeaders = (String[]) lColumnHeaderList.toArray(lColHeaders);

		// Starts with zero rows; the rows are added below, after the panel is laid out.
		DefaultTableModel lTableModel = new DefaultTableModel(lColHeaders, 0);

		dataGrid = new JTable();
		dataGrid.setModel(lTableModel);
		dataGrid.getTableHeader().setReorderingAllowed(false);
		// Auto-resize is off so the preferred widths set by resizeAllColumns are kept and the grid
		// scrolls sideways.
		dataGrid.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// Ends an in-progress cell edit when the table loses focus, so the last typed value is in
		// the model when Save is clicked.
		dataGrid.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// ..add the grid to rightPanel..
		JScrollPane lScollPane = new JScrollPane(dataGrid);
		lScollPane.setBounds(new java.awt.Rectangle(xPos, yPos, 600, 300));
		rightPanel.add(lScollPane);

		// Grid height 300 plus a 10 pixel gap puts the description at y = 54 + 310 = 364.
		yPos += 300;
		yPos += 10;

		// ..add the description..
		JLabel lLblDescription = new JLabel(lDescription.toString());
		lLblDescription.setVerticalAlignment(JLabel.TOP);
		lScollPane = new JScrollPane(lLblDescription);
		lScollPane.setBounds(new java.awt.Rectangle(xPos, yPos, 600, 200));
		rightPanel.add(lScollPane);

		// ..populate the data..
		DefaultTableModel lModel = (DefaultTableModel) dataGrid.getModel();
		Object[] lRowData;

		if(isMultiValue || isKeyedValue)
		{
			// One grid row per value bean, in the same order, keeping row i paired with valueBeans
			// element i.
			for(int lPtr = 0; lPtr < valueBeans.size(); lPtr++)
			{
				RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) valueBeans
						.get(lPtr);

				lRowData = addRow(registryEntryBean, lRegistryEntryValueBean);

				if(lRowData != null)
				{
					lModel.addRow(lRowData);
				}

			}
		}
		else
		{
			// Entries that are neither multi-value nor keyed always show exactly one row, which
			// updateBeans reads back as row 0.
			lRowData = addRow(registryEntryBean, null);

			if(lRowData != null)
			{
				lModel.addRow(lRowData);
			}
		}
		
		// Sizing runs after the rows are added, so the widest cell counts.
		int lColCnt = lModel.getColumnCount();
		for(int lPtr=0;lPtr<lColCnt;lPtr++)
		{
			resizeAllColumns(dataGrid, lPtr);
		}
		
		splitPane.setRightComponent(new JScrollPane(rightPanel));
	}

	/**
	 * Sets the preferred width of a column to fit its header and its widest cell.
	 * 
	 * @param table
	 * @param vColIndex
	 */
	private void resizeAllColumns(JTable table, int vColIndex) {
	    // Assumes the table uses a DefaultTableColumnModel. The width is the larger of the
	    // header's preferred width and every cell's preferred width, plus 10 on each side; for
	    // example, a header of 40 and a widest cell of 95 give 115.
	    DefaultTableColumnModel colModel = (DefaultTableColumnModel) table.getColumnModel();
	    TableColumn col = colModel.getColumn(vColIndex);
	    int width = 0;
	    int margin = 10;

	    // Get width of column header
	    TableCellRenderer renderer = col.getHeaderRenderer();
	    // Columns without their own header renderer are measured with the table header's default
	    // renderer.
	    if (renderer == null) {
	        renderer = table.getTableHeader().getDefaultRenderer();
	    }

	    Component comp = renderer.getTableCellRendererComponent(
	        table, col.getHeaderValue(), false, false, 0, 0);

	    width = comp.getPreferredSize().width;

	    // Get maximum width of column data
	    for (int r=0; r<table.getRowCount(); r++) {
	        renderer = table.getCellRenderer(r, vColIndex);
	        comp = renderer.getTableCellRendererComponent(
	            table, table.getValueAt(r, vColIndex), false, false, r, vColIndex);

	        width = Math.max(width, comp.getPreferredSize().width);
	    }

	    // Add margin
	    width += 2*margin;

	    // Set the width
	    col.setPreferredWidth(width);
	}

	/**
	 * Builds one grid row of strings: an optional sequence-number or key cell, then either the
	 * single value or one cell per structure field.
	 */
	private Object[] addRow(RegistryEntryBean pRegistryEntryBean,
			RegistryEntryValueBean pRegistryEntryValueBean)
	{
		ArrayList<String> lFieldsList = new ArrayList<String>();
		int lX = startX;

		// ..add sequence number/key..
		if(isMultiValue || isKeyedValue)
		{
			// Rows added with Add have no sequence number or key yet, so their first cell is
			// empty.
			String lValue = "";
			if(pRegistryEntryValueBean != null)
			{
				// Multi-value is checked first, so when both flags are set the sequence number is
				// shown.
				if(isMultiValue && pRegistryEntryValueBean.getSeqNo() != null)
				{
					lValue = pRegistryEntryValueBean.getSeqNo().toString();
				}
				else if(isKeyedValue && pRegistryEntryValueBean.getKey() != null)
				{
					lValue = pRegistryEntryValueBean.getKey();
				}
			}

			lFieldsList.add(lValue);
		}

		// ..add the textfields..
		String lValue = null;

		// Multi-value and keyed rows take their text from the value bean; the others take it from
		// the entry itself.
		if((isMultiValue || isKeyedValue) && pRegistryEntryValueBean != null)
		{
			lValue = pRegistryEntryValueBean.getValue();
		}
		else if(pRegistryEntryBean != null)
		{
			lValue = pRegistryEntryBean.getValue();
		}

		if(isStructure)
		{
			// ..this is a structure..
			String[] lValues;
			// Structure values are name=value pairs joined by "^". For example, "host=a^port=8"
			// maps host to a and port to 8. Each piece is split at its first "=", pieces without
			// "=" are skipped, and a repeated name keeps its last value.
			if((lValue != null) && (lValue.trim().length() > 0))
			{
				lValues = CommonUtilities.splitString(lValue, "^");
			}
			else
			{
				lValues = new String[0];
			}

			// ..look for all values and put it in a hashtable for retrieval..
			HashMap<String, String> lStrucVals = new HashMap<String, String>();
			int lPos;
			String lTextVal;
			for(int lPtr = 0; lPtr < lValues.length; lPtr++)
			{
				lPos = lValues[lPtr].indexOf("=");
				if(lPos < 0)
				{
					continue;
				}
				lStrucVals.put(lValues[lPtr].substring(0, lPos), lValues[lPtr]
						.substring(lPos + 1));
			} // for lPtr<lValues.length

			// Fields missing from the stored value show as empty cells, and stored names that
			// match no field are not shown.
			for(int lPtr = 0; lPtr < structureEntryBeans.size(); lPtr++)
			{
				lTextVal = (String) lStrucVals
						.get(((RegistryEntryBean) structureEntryBeans.get(lPtr))
								.getName());
				lTextVal = lTextVal == null ? "" : lTextVal;
				lFieldsList.add(lTextVal);
			} // for lPtr < structureEntryBeans.size()
		} // if isStructure
		else
		{
			// ..this is simple text..
			lValue = lValue == null ? "" : lValue;
			lFieldsList.add(lValue);
		} // not a strucure

		return lFieldsList.toArray();
	}

	/**
	 * Dispatches on the button that fired; the Add and Save buttons are recreated by every
	 * constructForm, so the comparison uses the current ones.
	 */
	public void actionPerformed(ActionEvent pEvent)
	{
		if(pEvent.getSource() == btnAdd)
		{
			// The new bean has no id, so saveBeans inserts it, provided its sequence number or key
			// has been filled in by then.
			RegistryEntryValueBean lRegistryEntryValueBean = new RegistryEntryValueBean();
			lRegistryEntryValueBean.setReId(registryEntryBean.getId());
			lRegistryEntryValueBean.setValue("");

			// Copies edits into the existing beans before the new one is appended, while grid rows
			// and valueBeans are still the same length.
			updateBeans();
			valueBeans.add(lRegistryEntryValueBean);

			constructForm();
		}
		else if(pEvent.getSource() == btnSave)
		{
			// On failure the form is left as it was after the error dialog. On success the form is
			// redrawn from the memory table, which saveBeans has already brought in line with the
			// database.
			updateBeans();
			if(!saveBeans())
			{
				JOptionPane.showMessageDialog(this, "Error saving registry.");
				return;
			}
           valueChanged(null);
           RegistryHelper.dropInstance();
		}
		else if(pEvent.getSource() == btnExport || pEvent.getSource() == btnImport)
		{
			boolean lIsExport = pEvent.getSource() == btnExport;
			
			// Export needs a selected node; Import does not.
			if(lIsExport && currentNode == null)
			{
				return;
			}
			
			// Clears the previous choice, and the same open dialog is used for both export and
			// import.
			fileChooser.setSelectedFile(new File(""));

			int lReturnVal = fileChooser.showOpenDialog(this);
			
			if(lReturnVal == JFileChooser.APPROVE_OPTION)
			{
				File lFile = fileChooser.getSelectedFile();
				String lFilePath = (lFile.getAbsolutePath());
				
				if(!CommonUtilities.hasValue(lFilePath))
				{
					return;
				}
				
				// Both buttons are disabled while the synchronous export or import runs and are
				// re-enabled afterwards.
				btnExport.setEnabled(false);
				btnImport.setEnabled(false);
				if(lIsExport)
				{
					exportRegistry(lFilePath);
				}
				else
				{
					// importRegistry reports its own failures by dialog; only a SQLException from
					// its rollback or close reaches this catch.
					try
                    {
                        importRegistry(lFilePath);
                    }
                    catch (Exception pException)
                    {
                        pException.printStackTrace();                        
                    }
				}
				btnExport.setEnabled(true);
				btnImport.setEnabled(true);
			}
		}
	}

	/**
	 * Writes in one transaction and returns false after a rollback on any exception. For
	 * multi-value and keyed entries each bean is deleted, updated or inserted; otherwise only the
	 * entry is updated. The memory table is changed only after the commit, so a failed save leaves
	 * it untouched.
	 */
	private boolean saveBeans()
	{
		Connection lConnection = null;
		ArrayList lDeletedBeans = new ArrayList();
		ArrayList lAddedBeans = new ArrayList();
		try
		{
			lConnection = DBHelper.getInstance().getConnection();
			lConnection.setAutoCommit(false);

			if(isMultiValue || isKeyedValue)
			{
				RegistryEntryValueBean lRegistryEntryValueBean;
				RegistryEntryValueDAO lRegistryEntryValueDAO = new RegistryEntryValueDAO();
				
				int ptr;
				for(ptr = 0; ptr < valueBeans.size(); ptr++)
				{
					lRegistryEntryValueBean = (RegistryEntryValueBean) valueBeans.get(ptr);
					
					if(lRegistryEntryValueBean.getId() != null)
					{
						// Because && binds tighter than ||, a stored row is deleted when it is
						// multi-value with no sequence number, or keyed with a blank key; for
						// example, a key of "  " deletes the row.
						if(isMultiValue && lRegistryEntryValueBean.getSeqNo() == null ||
								isKeyedValue && lRegistryEntryValueBean.getKey().trim().length() == 0)
						{
							lDeletedBeans.add(lRegistryEntryValueBean);
							lRegistryEntryValueDAO.delete(lConnection, lRegistryEntryValueBean);
						}
						else
						{
							lRegistryEntryValueDAO.update(lConnection, lRegistryEntryValueBean);
						}
					}
					else
					{
						// New rows left without a sequence number or key are skipped and never
						// inserted.
						if((isMultiValue && lRegistryEntryValueBean.getSeqNo() == null)||
								(isKeyedValue &&lRegistryEntryValueBean.getKey().trim().length() == 0))
						{
							continue;
						}
						// Keyed-only rows have no sequence number, so they are stored with 0.
						if(lRegistryEntryValueBean.getSeqNo() == null)
						{
							lRegistryEntryValueBean.setSeqNo(new Long(0));
						}
						lRegistryEntryValueBean.setRecordCreator(new Long(1));
						lRegistryEntryValueDAO.insert(lConnection,
								lRegistryEntryValueBean);
						// The memory table is updated once the database commit succeeds, so the
						// redraw after Save shows the inserted row without a reload.
						lAddedBeans.add(lRegistryEntryValueBean);
					}
				}
			}
			else
			{
				RegistryEntryDAO lRegistryEntryDAO = new RegistryEntryDAO();
				lRegistryEntryDAO.update(lConnection, registryEntryBean);
			}

			lConnection.commit();

			for(int lPtr = 0; lPtr < lDeletedBeans.size(); lPtr++)
			{
				// Deletions are removed from the memory table through the "REVId" index before
				// insertions are added.
				entryValuesTable.deleteRow("REVId", (RegistryEntryValueBean) lDeletedBeans.get(lPtr));
			}
			for(int lPtr = 0; lPtr < lAddedBeans.size(); lPtr++)
			{
				entryValuesTable.addRow((RegistryEntryValueBean) lAddedBeans.get(lPtr));
			}
		}
		catch(Exception lException)
		{
			try
			{
				// When no connection was obtained, lConnection is null and the resulting exception
				// is swallowed here together with any rollback error.
				lConnection.rollback();
			}
			catch(Exception pException)
			{

			}
			logger.error("Error while saving to database ", lException);
			return false;
		}
		finally
		{
			try
			{
				if(lConnection != null)
					lConnection.close();
			}
			catch(Exception pException)
			{

			}
		}

		return true;
	}

	/**
	 * Copies grid cells back into the beans; it does nothing before the first form is built. For
	 * multi-value entries a blank first cell sets the sequence number to null, which marks the row
	 * for deletion on save. A non-numeric cell throws NumberFormatException out of the button
	 * handler before anything is saved.
	 */
	private void updateBeans()
	{
		if(dataGrid == null)
		{
			return;
		}

		RegistryEntryValueBean lRegistryEntryValueBean;
		DefaultTableModel lDefModel = (DefaultTableModel) dataGrid.getModel();
		// The model's own row vectors, one Vector of cells per grid row.
		Vector lDataVector = lDefModel.getDataVector();
		Vector lData;
		String lCellValue;

		if(isMultiValue || isKeyedValue)
		{
			for(int lPtr = 0; lPtr < valueBeans.size(); lPtr++)
			{
				lData = (Vector) lDataVector.elementAt(lPtr);
				lRegistryEntryValueBean = (RegistryEntryValueBean) valueBeans.get(lPtr);
				lRegistryEntryValueBean.setValue(getValue(lData));

				lCellValue = (String) lData.get(0);
				if(isMultiValue)
				{
					if(lCellValue != null && lCellValue.trim().length() > 0)
					{
						lRegistryEntryValueBean.setSeqNo(new Long(lCellValue.trim()));
					}
					else
					{
						lRegistryEntryValueBean.setSeqNo(null);
					}
				}
				else
				{
					lRegistryEntryValueBean.setKey(lCellValue.trim());
				}
				System.out.println(lRegistryEntryValueBean);
			}
		}
		else
		{
			// Single-value entries use row 0 only.
			lData = (Vector) lDataVector.elementAt(0);
			registryEntryBean.setValue(getValue(lData));
			System.out.println(registryEntryBean);
		}

	}

	/**
	 * Reverses addRow for one row: an offset of 1 skips the sequence-number or key column.
	 * Structures are rebuilt as name=cell pairs joined by "^"; for example, fields host and port
	 * with cells a and 8 give "host=a^port=8". A structure without fields yields "".
	 */
	private String getValue(Vector pFieldsList)
	{
		int lOffSet = 0;

		if(isMultiValue || isKeyedValue)
		{
			lOffSet = 1;
		}

		// ..get the data from the textfields..
		if(isStructure)
		{
			StringBuffer lBuffer = new StringBuffer();
			RegistryEntryBean lRegistryEntryBean;

			for(int lPtr = 0; lPtr < structureEntryBeans.size(); lPtr++)
			{
				lRegistryEntryBean = (RegistryEntryBean) structureEntryBeans
						.get(lPtr);
				lBuffer.append(lRegistryEntryBean.getName()).append("=");
				lBuffer.append(pFieldsList.get(lOffSet + lPtr)).append("^");
			}

			// Drops the trailing "^" left after the last pair.
			if(lBuffer.length() > 0)
			{
				lBuffer.setLength(lBuffer.length() - 1);
			}

			return lBuffer.toString();
		}

		return (String) pFieldsList.get(lOffSet);
	}

	/**
	 * The structure node's description holds "^"-separated entry ids. For example, "12^15" yields
	 * entries 12 and 15 in that order, which is the column order. Ids with no loaded entry are
	 * skipped, and a non-numeric id throws NumberFormatException, which valueChanged logs.
	 */
	private ArrayList getStructureEntries(Long pStructureId) throws Exception
	{
		ArrayList lStructureEntries = new ArrayList();
		RegistryNodeBean lNodeBean;
		RegistryEntryBean lRegistryEntryBean;
		String[] lFieldIds;

		lNodeBean = (RegistryNodeBean) nodesTable.selectSingleRow(
				RegistryNodeBean.f_Id, new Long[] { pStructureId });
		lFieldIds = CommonUtilities.splitString(lNodeBean.getDescription(), "^");

		for(int lPtr = 0; lPtr < lFieldIds.length; lPtr++)
		{
			lRegistryEntryBean = (RegistryEntryBean) entriesTable
					.selectSingleRow("REId",
							new Long[] { new Long(lFieldIds[lPtr]) });

			if(lRegistryEntryBean != null)
			{
				lStructureEntries.add(lRegistryEntryBean);
			}
		}

		return lStructureEntries;
	}

	/**
	 * These getters return the frame's own memory tables rather than copies.
	 */
	public MemoryTable getEntriesTable()
	{
		return entriesTable;
	}

	public MemoryTable getEntryValuesTable()
	{
		return entryValuesTable;
	}

	public MemoryTable getNodesTable()
	{
		return nodesTable;
	}

	/**
	 * Runs the helper's import in one transaction and shows a success dialog after the commit. On
	 * any exception it rolls back and shows an error dialog; a SQLException thrown by the rollback
	 * or the close propagates to the caller.
	 */
	public void importRegistry(String pFileName) throws SQLException
	{
		Connection lConnection = null;
		try
		{
			lConnection = DBHelper.getInstance().getConnection();
			lConnection.setAutoCommit(false);
			
			registryExportHelper.importRegistry(pFileName, lConnection);
			
			lConnection.commit();
			
			JOptionPane.showMessageDialog(this, "Successfully imported registry.");
		}
		catch(Exception pException)
		{
			if(lConnection != null)
			{
				lConnection.rollback();
			}
			pException.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error importing registry.");
		}
		finally
		{
			if(lConnection != null)
			{
				lConnection.close();
			}
		}
	}
	
	/**
	 * Does nothing without a selection. A node that is neither a registry node nor an entry
	 * exports everything from id 0. A registry node passes its id with true, and an entry passes
	 * its id with false.
	 */
	public void exportRegistry(String pFileName)
	{
		// ..check if a node/entry has been selected..
		if(currentNode != null)
		{	
			boolean lIsRegistryNode = currentNode.isRegistryNode();
			boolean lIsRegistryEntry = currentNode.isRegistryEntry();
			
			// ..if the user did not select a node, 
			// export the whole registry in one file..	
			if(!lIsRegistryNode && ! lIsRegistryEntry)
			{	
				registryExportHelper.exportRegistry(new Long(0), true, pFileName);
			}	    	
			else if(lIsRegistryNode)
			{
				RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) currentNode.getNodeBean();
				
				registryExportHelper.exportRegistry(lRegistryNodeBean.getId(), true, pFileName);
			}
			else if(lIsRegistryEntry)
			{
				RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean) currentNode.getEntryBean();

				registryExportHelper.exportRegistry(lRegistryEntryBean.getId(), false, pFileName);
			}
		}
	}
	
	/**
	 * Standalone launcher: it tries the Windows look and feel, keeps the default with a printed
	 * trace if that fails, and shows the frame in a maximized desktop pane.
	 */
	public static void main(String[] args) throws Exception
	{
		try
		{
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		JFrame lFrame = new JFrame("Registry");
		JDesktopPane lDesktopPane = new JDesktopPane();
		lDesktopPane.add(new RegistryEditorFrameSet());
		lFrame.setContentPane(lDesktopPane);
		lFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		lFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		lFrame.setVisible(true);
	}

	public void tableChanged(TableModelEvent e)
	{
		int row = e.getFirstRow();
		int column = e.getColumn();
		TableModel model = (TableModel) e.getSource();
		String columnName = model.getColumnName(column);
		Object data = model.getValueAt(row, column);
	}
}
