/*
 * Swing window for browsing in-memory tables held by MemoryDBManager: the user types a table name
 * and presses Find, picks one of that table's indexes from a combo, fills one text field per
 * indexed column, and presses Show Data to list the matching rows. Control passes from
 * actionPerformed through addIndexControl, then the combo's ItemChangeListener builds the
 * parameter fields with addParamAsTextField and adds the show button, and viewResult finally
 * converts the field texts and queries the table. State shared between these steps lives in
 * currentMemoryTable and the five-slot currentIndexDetail array, so a query uses whatever index
 * and fields the last selection left there. Every control is placed at fixed pixel positions on a
 * null layout.
 */
package com.meltara.common.memdb.gui;

import com.meltara.common.base.GenericBean;
import com.meltara.common.memdb.IMemoryTableRow;
import com.meltara.common.memdb.MemoryDBException;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryIndex;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.FormatHelper;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

public class BrowseMemDBGUI extends JFrame implements ActionListener, ComponentListener {
	public static Logger logger = Logger.getLogger(BrowseMemDBGUI.class);

	static {
		try {
			UIManager.setLookAndFeel( "com.sun.java.swing.plaf.windows.WindowsLookAndFeel" );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private JPanel rootPanel;
	private JButton findTableButton ;
	private JTextField tableTextField ;
	private JButton showResultButton ;


	/**
	 * Vertical positions on the null layout: ypos tracks the table-name row and later the index
	 * row at 40, while yParamsPos holds the parameter row at 80, from which the show button (y
	 * 120) and the results (y 160) are placed.
	 */
	int ypos = 0;
	int yParamsPos = 0;
	JComboBox indexCombo;
	int width = 800;


	/**
	 * Table returned by the last successful Find; compared on the next Find to decide whether the
	 * index controls must be rebuilt, and queried by viewResult.
	 */
	MemoryTable currentMemoryTable ;
	// [0] index name, [1] index label, [2] index combo, [3] parameter controls, [4] row bean
	Object [] currentIndexDetail ;
	JScrollPane scrollPane;
	JLabel error;
	public BrowseMemDBGUI() {
		initialize();
	}
	/**
	 * Builds the fixed table-name row and shows the frame. addOtherControls starts from ypos 0 and
	 * returns 10, so after adding 70 the window is sized 808 by 580; the index, parameter and
	 * result controls are added later by the event handlers.
	 */
	public void initialize() {
		enableEvents ( AWTEvent.WINDOW_EVENT_MASK) ; 	
		currentIndexDetail = new Object[5];
		rootPanel = (JPanel) getContentPane();
		// With no layout manager each control must be given explicit bounds, or it keeps a zero
		// size and does not appear.
		rootPanel.setLayout(null);


		rootPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));


		ypos = addOtherControls();
		ypos += 70;


		this.addComponentListener(this);

		setTitle("Browse MemDB");
		setVisible(true);
		System.out.println("lYPos " + ypos);
		setSize(width + 8,ypos+500);

	}

	/**
	 * Lays out the label (x 10), text field (x 80), Find button (x 180) and red error label (x
	 * 280) on one row and returns that row's y.
	 */
	private int addOtherControls()
	{
		ypos+= 10;
		JLabel lLabel = new JLabel("Table Name") ;
		lLabel.setBounds(10,ypos,80,20);
		rootPanel.add(lLabel);

		tableTextField = new JTextField();
		tableTextField.setBounds(80,ypos,100,20);

		rootPanel.add(tableTextField);

		findTableButton = new JButton("Find");
		findTableButton.addActionListener(this);
		findTableButton.setBounds(180,ypos,100,20);

		rootPanel.add(findTableButton);

		error = new JLabel("");
		error.setForeground(Color.RED);
		error.setBounds(280,ypos,200,20);
		rootPanel.add(error);

		return ypos;

	}

	/**
	 * A null message clears the label; any other text is shown with an Error prefix.
	 */
	private void setErrorMessage(String pErrorString)
	{
		if(pErrorString != null)
		{
			error.setText(" Error : " + pErrorString );
		}
		else
		{
			error.setText("");
		}
	}

	/**
	 * Replaces the index label and combo from an earlier table with fresh ones at y 40 and records
	 * them in slots 1 and 2 so the next Find can remove them. The parameter fields in slot 3 are
	 * left in place until an index is selected.
	 */
	private void addIndexControl()
	{
		ypos = 40;
		{
			if(currentIndexDetail[1] != null)
			{
				rootPanel.remove((JLabel) currentIndexDetail[1]);
			}
			if(currentIndexDetail[2] != null)
			{
				rootPanel.remove((JComboBox) currentIndexDetail[2]);
			}

			JLabel lLabel = new JLabel("Index Name") ;
			lLabel.setBounds(10,ypos,80,20);
			rootPanel.add(lLabel);
			indexCombo = new JComboBox();
			indexCombo.setBounds(80,ypos,200,20);
			// The listener is attached before any items are added: adding the first name to the
			// empty combo selects it and fires a SELECTED event, so the first index's fields
			// appear without a click.
			indexCombo.addItemListener(new ItemChangeListener());
			rootPanel.add(indexCombo);
			currentIndexDetail[1] = lLabel;
			currentIndexDetail[2] = indexCombo;
			rootPanel.repaint();
		}


	}

	/**
	 * Adds one label and text field for an index column, records them in the list in slot 3 and
	 * returns the x where the next pair should start. Each entry is {column name, label, text
	 * field, data type as Long}. Example: from x 0 the label goes at 10, the field at 80 and 180
	 * is returned; the next call puts its label at 182, its field at 252 and returns 352.
	 */
	private int addParamAsTextField(int pXPos, String pColumn, int pDataType)
	{
		int lXPos = pXPos;

		ArrayList lParams = (ArrayList) currentIndexDetail[3];
		// A null list means this is the first field for the current index, so a new list is
		// started and stored back in slot 3 below.
		if(lParams == null || (lParams == null && lParams.size() == 0))
		{
			lParams = new ArrayList();
		}

		{
			yParamsPos = 80;
			if(lXPos == 0)
			{
				lXPos+= 10;
			}
			else
			{
				lXPos += 2;
			}
			JLabel lLabel = new JLabel(pColumn) ;
			System.out.println("yParamsPos " + yParamsPos);
			lLabel.setBounds(lXPos,yParamsPos,80,20);
			lXPos += 70;
			rootPanel.add(lLabel);

			JTextField lTextField = new JTextField();
			lTextField.setBounds(lXPos,yParamsPos,100,20);
			lXPos += 100;
			rootPanel.add(lTextField);

			currentIndexDetail[3] = lParams ;

			lParams.add(new Object [] { pColumn,lLabel, lTextField,new Long(pDataType)});

			rootPanel.repaint();
		}

		return lXPos ;
	}
	/**
	 * Creates the button once and reuses it, moving it under the parameter row (y 120) each time
	 * an index is chosen.
	 */
	private void addShowButton()
	{
		if(showResultButton == null)
		{
			showResultButton = new JButton("Show Data");
			showResultButton.addActionListener(this);
		}

		showResultButton.setBounds(10,yParamsPos+40,100,20);
		rootPanel.add(showResultButton);
	}

	private void clearAll()
	{
		setErrorMessage(null);
	}

	/**
	 * Find looks the typed name up through the MemoryDBManager singleton; Show Data runs the
	 * query.
	 */
	public void actionPerformed(ActionEvent pActionEvent) {
		if(pActionEvent.getSource() == findTableButton)
		{
			clearAll();
			MemoryTable lMemoryTable = MemoryDBManager.getInstance().getTable(tableTextField.getText());

			if(lMemoryTable != null)
			{
				// Only a different table rebuilds the index combo; finding the same table again
				// keeps the current index and the typed values.
				if(currentMemoryTable == null || (currentMemoryTable != null && !currentMemoryTable.equals(lMemoryTable)))
				{
					currentMemoryTable = lMemoryTable;
					Vector lIndexList = lMemoryTable.getIndexList();
					this.addIndexControl();
					for (int lPtr = 0; lPtr < lIndexList.size(); lPtr++) {
						MemoryIndex lMemoryIndex = (MemoryIndex) lIndexList.get(lPtr);
						indexCombo.addItem(lMemoryIndex.getIndexName());
					}
				}
				else
				{
					// do nothing
				}
			}
			else
			{
				// An unknown name shows an error and logs a warning; the previous table and its
				// controls stay in place.
				setErrorMessage(tableTextField.getText()+" Memory table is null ");
				logger.warn(tableTextField.getText()+" Memory table is null ");
			}
		}
		else if(pActionEvent.getSource() == showResultButton)
		{
			viewResult();
		}
	}

	/**
	 * Converts each parameter field's text to a value with FormatHelper using the data type stored
	 * beside it, selects rows through the index named in slot 0, and shows them in a scroll pane
	 * under the parameters. The previous results are removed first, so a query with no rows or a
	 * failed query leaves only the error message.
	 */
	private void viewResult()
	{
		clearAll();
		if(scrollPane != null)
		{
			rootPanel.remove(scrollPane);
		}

		ArrayList lParams = (ArrayList) currentIndexDetail[3];
		Object [] lParamObject = new Object[lParams.size()];

		UserFormatsBean lUserFormatsBean = new UserFormatsBean();
		for (int lParamPtr = 0; lParams != null && lParamPtr < lParams.size(); lParamPtr++) {
			Object[] lObjects = (Object[]) lParams.get(lParamPtr);
			String lValue = ((JTextField)lObjects[2]).getText() ;
			// Values go into lParamObject in the order the fields were built, which is the order
			// of the index's columns.
			lParamObject[lParamPtr] = FormatHelper.getObject(lValue,lUserFormatsBean,((Long)lObjects[3]).intValue());
		}
		try {
			Vector lTableRows = currentMemoryTable.selectRow((String) currentIndexDetail[0],lParamObject);
			Object lBeanObject = currentIndexDetail[4];
			if(lTableRows != null && lTableRows.size() > 0)
			{
				// With a row bean the columns are the bean's field names, each filled from the row
				// by name; otherwise each row is shown as one string.
				if(lBeanObject instanceof com.meltara.common.base.GenericBean)
				{
					com.meltara.common.base.GenericBean lGenericBean = (com.meltara.common.base.GenericBean)lBeanObject;
					DefaultTableModel lTableModel = new DefaultTableModel(lGenericBean.getFieldNames(),0);
					int[] lFieldWidths = new int[lGenericBean.getFieldNames().length];
					for (int lColPtr = 0; lColPtr < lGenericBean.getFieldNames().length; lColPtr++) {
						// Each column gets a minimum width of 60 pixels.
						lFieldWidths[lColPtr] = 60;
					}
					NonEditableTable lDataTable = new NonEditableTable(lTableModel,lFieldWidths);
					lTableModel.setRowCount(lTableRows.size());

					// Overrides the AUTO_RESIZE_NEXT_COLUMN mode set by the NonEditableTable
					// constructor, so the table keeps its column widths and scrolls sideways
					// instead of shrinking to the pane.
					lDataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
					int	lRowPtr = 0;
					for (int lRowId = 0; lRowId < lTableRows.size(); lRowId++) {
						IMemoryTableRow lTableRow = (IMemoryTableRow) lTableRows.get(lRowId);
						for (int lColPtr = 0; lColPtr < lGenericBean.getFieldNames().length; lColPtr++) {
							String lColumnName = lGenericBean.getFieldNames()[lColPtr];
							Object lValue = lTableRow.getColumnValue(lColumnName);
							// setValueAt writes through to the model even though the table refuses
							// user edits.
							lDataTable.setValueAt(lValue,lRowPtr,lColPtr);
						}
						lRowPtr++;
					}


					int lHeight = 200 ;

					{
						scrollPane = new JScrollPane (lDataTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

						// Results sit 80 pixels below the parameter row (y 160) in a fixed 800 by
						// 200 area.
						scrollPane.setBounds(10,yParamsPos+80,800,lHeight);
						scrollPane.getViewport().setBackground(Color.WHITE);
						scrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
						rootPanel.add(scrollPane);
					}
				}
				else
				{
					DefaultTableModel lTableModel = new DefaultTableModel(new String[]{"Data"},0);
					// A single column at least 1000 wide, wider than the 800-pixel pane, so long
					// row strings can be scrolled sideways.
					NonEditableTable lDataTable = new NonEditableTable(lTableModel,new int[]{1000});
					lTableModel.setRowCount(lTableRows.size());

					lDataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
					int	lRowPtr = 0;
					for (int lRowId = 0; lRowId < lTableRows.size(); lRowId++) {
						IMemoryTableRow lTableRow = (IMemoryTableRow) lTableRows.get(lRowId);

						Object lValue = lTableRow.getAsString(lUserFormatsBean);
						lDataTable.setValueAt(lValue,lRowPtr,0);

						lRowPtr++;
					}

					int lHeight = 200 ;

					{
						scrollPane = new JScrollPane (lDataTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
						scrollPane.setHorizontalScrollBar(new JScrollBar(JScrollBar.HORIZONTAL));
						scrollPane.setBounds(10,yParamsPos+80,800,lHeight);
						scrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
						rootPanel.add(scrollPane);
					}


				}
			}
			else
			{
				// An empty or null result is reported as an error rather than shown as an empty
				// table.
				setErrorMessage("Data not found");
			}
		} catch (MemoryDBException e) {
			e.printStackTrace();
			setErrorMessage("Query failed : " + e.getMessage());
		}


		rootPanel.repaint();
	}
	/**
	 * Rebuilds the parameter fields when an index is picked. DESELECTED events for the old item
	 * are ignored; on SELECTED the index name goes into slot 0, the old parameter controls are
	 * removed, and a fresh instance of the table's row class decides how the fields are named and
	 * typed.
	 */
	class ItemChangeListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				Object item = event.getItem();
				MemoryIndex lMemoryIndex = currentMemoryTable.getMemoryIndex(item.toString());
				currentIndexDetail[0] = item.toString();
				if(lMemoryIndex != null)
				{
					ArrayList lParams = (ArrayList) currentIndexDetail[3];
					for (int lParamPtr = 0; lParams != null && lParamPtr < lParams.size(); lParamPtr++) {
						Object[] lObjects = (Object[]) lParams.get(lParamPtr);
						rootPanel.remove((JLabel)lObjects[1]);
						rootPanel.remove((JTextField)lObjects[2]);
					}
					currentIndexDetail[3] = null;
					Object lObject = null;
					try {
						// If the row class cannot be instantiated the error is printed and lObject
						// stays null, so the fields are built from the index's own column names or
						// positions instead.
						lObject = currentMemoryTable.getRowClass().newInstance();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					GenericBean lGenericBean = null;
					currentIndexDetail[4] = null;
					if(lObject instanceof com.meltara.common.base.GenericBean)
					{
						lGenericBean = (GenericBean) lObject;
						currentIndexDetail[4] = lGenericBean;
					}
					int lXPos = 0;
					// A bean maps each indexed column position to its field name and data type;
					// without one, the index's own names and types are used when it has them.
					if(lGenericBean != null)
					{
						for (int lPtr = 0; lPtr < lMemoryIndex.getColumnIndexes().length ; lPtr++) {
							int lColPtr = lMemoryIndex.getColumnIndexes()[lPtr];
							String lColumnName = lGenericBean.getFieldNames()[lColPtr];
							int lDataType = lGenericBean.getFieldDataTypes()[lColPtr];
							lXPos = addParamAsTextField(lXPos,lColumnName,lDataType);
						}
					}
					else if(lMemoryIndex.getColumnNames() != null)
					{
						for (int lPtr = 0; lPtr < lMemoryIndex.getColumnNames().length ; lPtr++) {
							String lColumnName = lMemoryIndex.getColumnNames()[lPtr];
							int lDataType = lMemoryIndex.getColumnDataTypes()[lPtr];
							lXPos = addParamAsTextField(lXPos,lColumnName,lDataType);
						}
					}
					else
					{
						// Without a bean nothing names or types the indexed positions, so each
						// field is labelled by its position and read as text.
						for (int lPtr = 0; lPtr < lMemoryIndex.getColumnIndexes().length ; lPtr++) {
							int lColPtr = lMemoryIndex.getColumnIndexes()[lPtr];
							String lColumnName = String.valueOf(lColPtr);
							int lDataType = 1;
							lXPos = addParamAsTextField(lXPos,lColumnName,lDataType);
						}
					}
					// Added after the fields so Show Data queries with the fields just built.
					addShowButton();
				}
			}
		}
	}


	/**
	 * The frame listens to its own component events, but none of them changes the fixed layout.
	 */
	@Override
	public void componentResized(ComponentEvent pComponentEvent) {
	}
	@Override
	public void componentMoved(ComponentEvent pComponentEvent) {

	}
	@Override
	public void componentShown(ComponentEvent pComponentEvent) {

	}
	@Override
	public void componentHidden(ComponentEvent pComponentEvent) {

	}


	/**
	 * Read-only results table: isCellEditable refuses every edit, and the two-argument constructor
	 * sets single-row selection, gray grid lines and a minimum width for each given column, one
	 * per array entry, so the array must not be longer than the column count.
	 */
	public class NonEditableTable extends JTable
	{
		private int[] colWidths;

		public NonEditableTable() {
			super();
		}

		public NonEditableTable(DefaultTableModel pDefaultTableModel) {
			super(pDefaultTableModel);

		}

		public NonEditableTable(DefaultTableModel pDefaultTableModel,int[] pColWidths) {
			super(pDefaultTableModel);
			this.colWidths = pColWidths;

			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			setCellSelectionEnabled(false);
			setRowSelectionAllowed(true);
			setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			setGridColor(Color.gray);

			for (int lPtr = 0; pColWidths != null  && lPtr < pColWidths.length; lPtr++) {
				getColumnModel().getColumn(lPtr).setMinWidth(pColWidths[lPtr]);
			}
		}

		public boolean isCellEditable(int row, int col)
		{
			return false;
		}


	}

	/**
	 * The constructor already shows the frame; closing it then ends the program.
	 */
	public static void main(String[] args) throws Exception {
		new BrowseMemDBGUI().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);


	}
}
