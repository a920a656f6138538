/*
 * The test starts the child JVM with a free port and the webapp folder and waits up to 120 s. It
 * then asserts on the lines the child printed and on the Back_End.txt log in the child's working
 * folder. The child's main starts the GUI, reads its header and table list and toggles full
 * screen. It then opens the memory browser through the command box and queries a missing table,
 * AppUser through its login index, and a table of plain rows through a positional index. Any
 * failure is printed as a stack trace, so a missing "done" line shows where the child stopped.
 */
package com.meltara.common.gui;

import static com.meltara.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meltara.JavaPeer;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.memdb.TestRow;
import com.meltara.common.memdb.gui.BrowseMemDBGUI;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;

/**
 * BackEndGUI under Xvfb in its own process: the back end runs in that process, its header and log
 * panel show, and the "memdb" command opens BrowseMemDBGUI on its memory tables. The child JVM is
 * driven by main below, which prints what the windows show.
 */
public class GuiBackEndGUITest {

	@Test
	public void processWindowRunsBackEndAndBrowsesItsMemoryTables() throws Exception {
		requireDisplay();
		int lPort = JavaPeer.freePort();
		File lDir = Files.createTempDirectory("backendgui").toFile();
		String lOut;
		// The child receives port then docBase, and main reorders them into BackEndGUI's arguments
		// "app", docBase, port.
		try (JavaPeer lChild = new JavaPeer(lDir, getClass().getName(), String.valueOf(lPort), new File("src/main/webapp").getAbsolutePath())) {
			lChild.process.waitFor(120, TimeUnit.SECONDS);
			lOut = lChild.output();
		}
		List<String> lLines = lOut.lines().toList();
		assertTrue(lLines.contains("title Back End ( Version : 1.0.11 )"), lOut);
		// The four header cells printed (columns 0, 1, 2 and 6) must read as memory, threads, CPU
		// and process id.
		assertTrue(lLines.stream().anyMatch(l -> l.matches("header Mem:\\d+/\\d+/\\d+ Threads:\\d+ CPU:\\d+ ProcessId:\\d+@.*")), lOut);
		assertTrue(lLines.stream().anyMatch(l -> l.matches("tables .*AppUser.*RegistryNode.*")), lOut);
		assertTrue(lLines.contains("fullscreen false Restore"), lOut);
		// The error label's text keeps its leading and trailing spaces, so these lines are
		// compared exactly, spaces included.
		assertTrue(lLines.contains("find  Error : NoSuchTable Memory table is null "), lOut);
		assertTrue(lLines.contains("indexes AUId,AULoginId"), lOut);
		assertTrue(lLines.contains("row admin System Administrator"), lOut);
		assertTrue(lLines.contains("nobody  Error : Data not found"), lOut);
		assertTrue(lLines.contains("position 2 1|one|1001|11"), lOut);
		assertTrue(lLines.contains("done"), lOut);
		// The log sits in the first folder under the child's logs folder. The URL with the chosen
		// port and context "app" shows the server came up there.
		File lLogFile = new File(new File(lDir, "logs").listFiles()[0], "Back_End.txt");
		assertTrue(Files.readString(lLogFile.toPath()).contains("http://127.0.0.1:" + lPort + "/app"));
	}

	/** The child: starts BackEndGUI as its README line does (arguments: port, docBase) and drives its windows. */
	public static void main(String[] pArgs) throws Exception {
		PrintStream lOut = System.out;
		try {
			BackEndGUI.main(new String[] { "app", pArgs[1], pArgs[0] });
			BackEndGUI lGui = find(BackEndGUI.class, g -> true);
			lOut.println("title " + lGui.getTitle());
			find(lGui, JLabel.class, l -> l.getText().contains("AppUser"));
			Thread.sleep(1500);
			// Only header columns 0, 1, 2 and 6 are printed, and in that order they must match the
			// parent's Mem/Threads/CPU/ProcessId pattern.
			lOut.println("header " + lGui.tableModelHeader.getValueAt(0, 0) + " " + lGui.tableModelHeader.getValueAt(0, 1) + " "
					+ lGui.tableModelHeader.getValueAt(0, 2) + " " + lGui.tableModelHeader.getValueAt(0, 6));
			lOut.println("tables " + find(lGui, JLabel.class, l -> l.getText().contains("AppUser")).getText());
			JButton lFull = button(JButton.class, "Full Screen");
			click(lFull);
			// The parent expects "false Restore": full screen hides mainPanel and relabels the
			// button.
			lOut.println("fullscreen " + lGui.mainPanel.isVisible() + " " + lFull.getText());

			// The command box is the text field whose parent is the toolbar.
			JTextField lCommand = find(lGui, JTextField.class, t -> t.getParent() instanceof JToolBar);
			edt(() -> lCommand.setText("memdb"));
			click(button(JButton.class, "Run"));
			BrowseMemDBGUI lBrowser = find(BrowseMemDBGUI.class, b -> true);
			// Browser widgets are found by position. The table-name field and the error label sit
			// at y 10, with the label at x 280, and the index value field sits at y 80.
			JTextField lTable = find(lBrowser, JTextField.class, t -> t.getY() == 10);
			JLabel lError = find(lBrowser, JLabel.class, l -> l.getY() == 10 && l.getX() == 280);
			edt(() -> lTable.setText("NoSuchTable"));
			click(button(JButton.class, "Find"));
			lOut.println("find " + lError.getText());

			edt(() -> lTable.setText("AppUser"));
			click(button(JButton.class, "Find"));
			JComboBox lIndex = find(lBrowser, JComboBox.class, c -> true);
			// AppUser's first two indexes are expected to be AUId and then AULoginId.
			lOut.println("indexes " + lIndex.getItemAt(0) + "," + lIndex.getItemAt(1));
			edt(() -> lIndex.setSelectedItem("AULoginId"));
			JTextField lLoginId = find(lBrowser, JTextField.class, t -> t.getY() == 80);
			edt(() -> lLoginId.setText("admin"));
			click(button(JButton.class, "Show Data"));
			// The result table is the one holding exactly one row. Cells are read by column name
			// through the model index, so column order on screen does not matter.
			JTable lRows = find(lBrowser, JTable.class, t -> t.getRowCount() == 1);
			lOut.println("row " + lRows.getValueAt(0, lRows.getColumn("AULoginId").getModelIndex()) + " "
					+ lRows.getValueAt(0, lRows.getColumn("AUFirstName").getModelIndex()) + " " + lRows.getValueAt(0, lRows.getColumn("AULastName").getModelIndex()));
			edt(() -> lLoginId.setText("nobody"));
			click(button(JButton.class, "Show Data"));
			lOut.println("nobody " + lError.getText());

			// rows that are no beans, under an index by position: the field is named by its position
			MemoryTable lRowTable = new MemoryTable("TestRows", TestRow.class);
			// The index names its only field by position 2. The parent expects the browser's input
			// label to show "2" and the single result column to join the row's values with '|'.
			lRowTable.addIndex("ByName", false, new int[] { 2 });
			lRowTable.addRow(new TestRow(1L, "one", 1001L, 11L));
			MemoryDBManager.getInstance().addTable(lRowTable);
			edt(() -> lTable.setText("TestRows"));
			click(button(JButton.class, "Find"));
			JTextField lName = find(lBrowser, JTextField.class, t -> t.getY() == 80);
			edt(() -> lName.setText("one"));
			click(button(JButton.class, "Show Data"));
			lOut.println("position " + find(lBrowser, JLabel.class, l -> l.getY() == 80).getText() + " "
					+ find(lBrowser, JTable.class, t -> t.getColumnCount() == 1).getValueAt(0, 0));
			lOut.println("done");
		} catch (Throwable pThrowable) {
			pThrowable.printStackTrace(lOut);
		}
		lOut.flush();
		// Output is flushed first, because halt ends the child JVM at once without running
		// shutdown hooks.
		Runtime.getRuntime().halt(0);
	}
}
