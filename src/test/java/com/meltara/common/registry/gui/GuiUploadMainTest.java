/*
 * Seeds a node with plain, keyed, multi-valued and structure entries through the DAOs, starts
 * UploadMain and drives its registry editor through GuiDriver: the Tools menu opens one reused
 * internal frame, selecting a tree node shows a grid whose columns depend on the entry, and Save,
 * Add, Export and Import are checked against rows read back by SQL and against exported files.
 * Helpers walk the tree by child names, find a grid by its exact headers and flatten query rows
 * into pipe-joined strings.
 */
package com.meltara.common.registry.gui;

import static com.meltara.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.registry.bean.RegistryEntryValueBean;
import com.meltara.common.registry.bean.RegistryNodeBean;
import com.meltara.common.registry.dao.RegistryEntryDAO;
import com.meltara.common.registry.dao.RegistryEntryValueDAO;
import com.meltara.common.registry.dao.RegistryNodeDAO;
import com.meltara.common.utilities.DBHelper;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/** Batch Upload Utility under Xvfb: Tools → Registry, Window menu, grids, Add, Save, Export, Import on PostgreSQL. */
public class GuiUploadMainTest {

	@Test
	public void registryEditorEditsExportsAndImports() throws Exception {
		requireDisplay();
		String lName = "gui" + System.currentTimeMillis();
		Long lNode;
		try (Connection lConnection = DBHelper.getInstance().getConnection()) {
			// The node name carries the current time so it is unique in the shared database.
			lNode = node(lConnection, lName, 0L, null);
			Long lHost = entry(lConnection, "host", lNode, 1, null, 0, null);
			Long lPort = entry(lConnection, "port", lNode, 2, null, 0, null);
			// The structure node's description lists the host and port entry ids joined by ^.
			Long lStruct = node(lConnection, "struct", lNode, lHost + "^" + lPort);
			entry(lConnection, "plain", lNode, 1, null, 0, "v1");
			// keyed gets one value with key k1 and no sequence; multi gets a and b at sequences 1
			// and 2.
			value(lConnection, entry(lConnection, "keyed", lNode, 1, null, 2, null), null, "k1", "x");
			Long lMulti = entry(lConnection, "multi", lNode, 1, null, 1, null);
			value(lConnection, lMulti, 1L, null, "a");
			value(lConnection, lMulti, 2L, null, "b");
			// The structure value packs its fields as name=value joined by ^.
			value(lConnection, entry(lConnection, "conf", lNode, 0, lStruct, 1, null), 1L, null, "host=h^port=1");
		}
		// LogFolder is set to a fresh temporary directory before the application starts.
		System.setProperty("LogFolder", Files.createTempDirectory("uplog").toString());
		edt(() -> UploadMain.main(new String[0]));

		click(find(JMenuItem.class, m -> "Tools".equals(m.getText())));
		click(find(JMenuItem.class, m -> "Registry".equals(m.getText())));
		JInternalFrame lFrame = find(JInternalFrame.class, f -> "Registry".equals(f.getTitle()));
		// maximized in the desktop, which the log panel leaves all but the bottom 300 px of the screen
		assertTrue(lFrame.isMaximum() && lFrame.getHeight() > 300, "height " + lFrame.getHeight());
		// Tools → Registry again while the editor is open, then after it is closed, shows the same editor
		click(find(JMenuItem.class, m -> "Tools".equals(m.getText())));
		click(find(JMenuItem.class, m -> "Registry".equals(m.getText())));
		// Closing only hides the frame, since the same object shows again below.
		edt(lFrame::doDefaultCloseAction);
		assertFalse(lFrame.isShowing());
		click(find(JMenuItem.class, m -> "Tools".equals(m.getText())));
		click(find(JMenuItem.class, m -> "Registry".equals(m.getText())));
		assertTrue(lFrame.isShowing() && lFrame.isMaximum());
		// The Window menu has an item titled after the frame; choosing it selects the frame.
		click(find(JMenuItem.class, m -> "Window".equals(m.getText())));
		click(find(JMenuItem.class, m -> "Registry".equals(m.getText())));
		assertTrue(lFrame.isSelected());

		// plain entry: one column named after it; Save updates the entry row
		select(lName, "plain");
		JTable lGrid = grid(new String[] { "plain" });
		assertEquals("v1", lGrid.getValueAt(0, 0));
		// The edit goes through the table, then Save writes it and the entry's version becomes 2.
		edt(() -> lGrid.setValueAt("v2", 0, 0));
		click(button(JButton.class, "Save"));
		assertEquals("v2|2", row("SELECT REValue, RERecordVersion FROM registryentries WHERE RERNId=? AND \"REName\"='plain'", lNode));

		// multi-value: SeqNo column; Add a row, blank SeqNo deletes, dates are valid SQL on PostgreSQL
		select(lName, "multi");
		JTable lMultiGrid = grid(new String[] { "SeqNo", "multi" });
		click(button(JButton.class, "Add"));
		// Two existing values plus one added row make three.
		JTable lAdded = grid(new String[] { "SeqNo", "multi" });
		assertEquals(3, lAdded.getRowCount());
		// Row 0 loses its SeqNo, row 1 gets a new value, and the added row 2 gets sequence 3 and
		// value c.
		edt(() -> {
			lAdded.setValueAt("", 0, 0);
			lAdded.setValueAt("b2", 1, 1);
			lAdded.setValueAt("3", 2, 0);
			lAdded.setValueAt("c", 2, 1);
		});
		click(button(JButton.class, "Save"));
		String lValues = "SELECT REVSeqNo, REVValue, REVRecordVersion, REVRecordUpdateTime IS NOT NULL"
				+ " FROM registryentryvalues v JOIN registryentries e ON REVREId=REId WHERE RERNId=? AND \"REName\"=? ORDER BY REVId";
		// Read in insert order: a is soft-deleted to version 0 with no update time, b2 is updated
		// to version 2 with one, c is new at version 1; f and t are PostgreSQL's text for
		// booleans.
		assertEquals(List.of("1|a|0|f", "2|b2|2|t", "3|c|1|f"), rows(lValues, lNode, "multi"));
		// The reloaded grid shows only the two live values.
		assertEquals(2, grid(new String[] { "SeqNo", "multi" }).getRowCount());

		// keyed: Key column; a new row with a key is stored with SeqNo 0
		select(lName, "keyed");
		assertEquals("k1", grid(new String[] { "Key", "keyed" }).getValueAt(0, 0));
		click(button(JButton.class, "Add"));
		JTable lKeyed = grid(new String[] { "Key", "keyed" });
		edt(() -> {
			lKeyed.setValueAt("k2", 1, 0);
			lKeyed.setValueAt("y", 1, 1);
		});
		click(button(JButton.class, "Save"));
		// The existing keyed row is rewritten too, reaching version 2 with an update time, while
		// the new k2 row is stored with sequence 0.
		assertEquals(List.of("null|x|2|t", "0|y|1|f"), rows(lValues, lNode, "keyed"));

		// structure: one column per field entry, value stored as name=value^name=value
		select(lName, "conf");
		JTable lConf = grid(new String[] { "SeqNo", "host", "port" });
		assertEquals("h", lConf.getValueAt(0, 1));
		// Column 2 is port; the saved value is rebuilt from all columns.
		edt(() -> lConf.setValueAt("2", 0, 2));
		click(button(JButton.class, "Save"));
		assertEquals(List.of("1|host=h^port=2|2|t"), rows(lValues, lNode, "conf"));

		// Export of an entry, of the node; Import of the node's file under another name
		File lEntryFile = File.createTempFile("regentry", ".txt");
		click(button(JButton.class, "Export"));
		chooseFile(lEntryFile);
		// Waits half a second before reading the file the export writes.
		Thread.sleep(500);
		// The third field is the structure node's id, read back as the only child node of the test
		// node.
		assertEquals(List.of("RegistryEntries|conf|0|" + row("SELECT RNId FROM registrynodes WHERE RNParentId=?", lNode) + "|1|||1|" + lName + ".conf",
				"{", "RegistryEntryValues|1||host=h^port=2|1", "}"), Files.readAllLines(lEntryFile.toPath()));
		// With the node selected, Export writes the whole node rather than one entry.
		select(lName);
		File lNodeFile = File.createTempFile("regnode", ".txt");
		click(button(JButton.class, "Export"));
		chooseFile(lNodeFile);
		Thread.sleep(500);
		String lExport = Files.readString(lNodeFile.toPath());
		// Only the live multi values are exported, so b2 at sequence 2 comes first.
		assertTrue(lExport.contains("RegistryEntries|multi|1||1|||1|" + lName + ".multi\n{\nRegistryEntryValues|2||b2|1\n"), lExport);
		// Renaming every occurrence makes the import create a new node named lName + "b".
		Files.writeString(lNodeFile.toPath(), lExport.replace(lName, lName + "b"));
		click(button(JButton.class, "Import"));
		chooseFile(lNodeFile);
		assertEquals("Successfully imported registry.", answerMessage());
		// The imported multi values keep their sequence numbers and start again at version 1.
		assertEquals(List.of("2|b2|1|f", "3|c|1|f"), rows(lValues.replace("RERNId=?", "RERNId=(SELECT RNId FROM registrynodes WHERE RNName=?)"), lName + "b", "multi"));
		// The imported structure node keeps the original host and port entry ids in its
		// description.
		assertEquals(hostPortIds(lNode), row("SELECT RNDescription FROM registrynodes WHERE RNParentId=(SELECT RNId FROM registrynodes WHERE RNName=?)", lName + "b"));

		// GroupTree's own window shows the registry tree
		GroupTree.main(new String[0]);
		JFrame lTreeFrame = find(JFrame.class, f -> "GroupTree".equals(f.getTitle()));
		DefaultMutableTreeNode lRoot = (DefaultMutableTreeNode) find(lTreeFrame, JTree.class, t -> true).getModel().getRoot();
		assertTrue(Collections.list(lRoot.children()).stream().anyMatch(n -> lName.equals(n.toString())));
		edt(lTreeFrame::dispose);
	}

	/**
	 * Host and port entry ids of the given node, ascending, joined by ^, as the structure node's
	 * description is built.
	 */
	private static String hostPortIds(Long pNode) throws Exception {
		return String.join("^", rows("SELECT REId FROM registryentries WHERE RERNId=? AND \"REName\" IN ('host','port') ORDER BY REId", pNode));
	}

	/**
	 * Walks from the root, following for each name the first child whose text equals it; a missing
	 * name leaves the walk where it is, which the final check catches only when the last name
	 * differs.
	 */
	private static void select(String... pPath) throws Exception {
		JTree lTree = find(JTree.class, t -> true);
		edt(() -> {
			DefaultMutableTreeNode lNode = (DefaultMutableTreeNode) lTree.getModel().getRoot();
			for (String lName : pPath) {
				for (int i = 0; i < lNode.getChildCount(); i++) {
					if (lName.equals(lNode.getChildAt(i).toString())) {
						lNode = (DefaultMutableTreeNode) lNode.getChildAt(i);
						break;
					}
				}
			}
			assertEquals(pPath[pPath.length - 1], lNode.toString());
			lTree.setSelectionPath(new TreePath(lNode.getPath()));
		});
	}

	/**
	 * Matches a table whose headers equal pColumns in count and order and whose model is a
	 * DefaultTableModel.
	 */
	private static JTable grid(String[] pColumns) throws Exception {
		return find(JTable.class, t -> {
			if (t.getColumnCount() != pColumns.length) return false;
			for (int i = 0; i < pColumns.length; i++) {
				if (!pColumns[i].equals(t.getColumnName(i))) return false;
			}
			return t.getModel() instanceof DefaultTableModel;
		});
	}

	/**
	 * First row of rows(); an empty result throws IndexOutOfBoundsException.
	 */
	private static String row(String pSql, Object... pParams) throws Exception {
		return rows(pSql, pParams).get(0);
	}

	/**
	 * Joins each row's columns with |, SQL nulls appearing as "null", so a row reads like
	 * "1|a|0|f".
	 */
	private static List<String> rows(String pSql, Object... pParams) throws Exception {
		List<String> lRows = new ArrayList<String>();
		try (Connection lConnection = DBHelper.getInstance().getConnection(); PreparedStatement lStatement = lConnection.prepareStatement(pSql)) {
			for (int i = 0; i < pParams.length; i++) lStatement.setObject(i + 1, pParams[i]);
			ResultSet lResult = lStatement.executeQuery();
			while (lResult.next()) {
				StringBuilder lRow = new StringBuilder(String.valueOf(lResult.getString(1)));
				for (int i = 2; i <= lResult.getMetaData().getColumnCount(); i++) lRow.append('|').append(lResult.getString(i));
				lRows.add(lRow.toString());
			}
		}
		return lRows;
	}

	/**
	 * Sets record creator 1 before the DAO insert, which fills in the id.
	 */
	private static Long node(Connection pConnection, String pName, Long pParent, String pDescription) throws Exception {
		RegistryNodeBean lBean = new RegistryNodeBean();
		lBean.setName(pName);
		lBean.setParentId(pParent);
		lBean.setDescription(pDescription);
		lBean.setRecordCreator(1L);
		new RegistryNodeDAO().insert(pConnection, lBean);
		return lBean.getId();
	}

	private static Long entry(Connection pConnection, String pName, Long pNode, long pType, Long pStruct, long pFlags, String pValue) throws Exception {
		RegistryEntryBean lBean = new RegistryEntryBean();
		lBean.setName(pName);
		lBean.setRnId(pNode);
		lBean.setDatatType(pType);
		lBean.setStructureRnId(pStruct);
		lBean.setFlags(pFlags);
		lBean.setValue(pValue);
		lBean.setRecordCreator(1L);
		new RegistryEntryDAO().insert(pConnection, lBean);
		return lBean.getId();
	}

	/**
	 * Inserts one value row for an entry; pSeqNo or pKey may be null, as keyed and multi values
	 * use one or the other.
	 */
	private static void value(Connection pConnection, Long pEntry, Long pSeqNo, String pKey, String pValue) throws Exception {
		RegistryEntryValueBean lBean = new RegistryEntryValueBean();
		lBean.setReId(pEntry);
		lBean.setSeqNo(pSeqNo);
		lBean.setKey(pKey);
		lBean.setValue(pValue);
		lBean.setRecordCreator(1L);
		new RegistryEntryValueDAO().insert(pConnection, lBean);
	}
}
