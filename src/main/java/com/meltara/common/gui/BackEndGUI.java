package com.meltara.common.gui;

import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.gui.BrowseMemDBGUI;
import com.meltara.common.web.embedded.TomcatEmbeddedRunner;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Example of a process window: runs the back end (TomcatEmbeddedRunner with the same arguments) in
 * this process. Typing "memdb" in the log panel's command field and pressing Run opens
 * BrowseMemDBGUI on the memory tables the back end loaded here.
 *   BackEndGUI <contextPath> <docBase> <httpport>
 */
public class BackEndGUI extends BaseGUI implements ICheatHandler
{
    private String[] arguments;
    private JLabel lblTables;

    public BackEndGUI(String[] pArguments)
    {
        arguments = pArguments;
        initialize();
        logPanel.addCheatHandler(this);
    }

    public int initializeComponent()
    {
        mainPanel.setLayout(new GridLayout(2, 1));
        mainPanel.add(new JLabel("  Back end : http://127.0.0.1:" + arguments[2] + "/" + arguments[0] + "/ControllerServlet"));
        lblTables = new JLabel();
        mainPanel.add(lblTables);
        return 50;
    }

    public void startProcesses() throws Exception
    {
        // TomcatEmbeddedRunner.main blocks while the back end runs.
        Thread lThread = new Thread(() -> TomcatEmbeddedRunner.main(arguments), "BackEnd");
        lThread.start();
    }

    public void stopProcesses()
    {
        // the back end ends with the JVM
    }

    public void refreshForm()
    {
        String[] lTables = MemoryDBManager.getInstance().getAllTables();
        Arrays.sort(lTables);
        final String lText = "  Memory tables : " + String.join(", ", lTables);
        SwingUtilities.invokeLater(() -> lblTables.setText(lText));
    }

    public void showCheatHelp()
    {
        logger.info("memdb : opens Browse MemDB on the memory tables of this process");
    }

    public boolean handleCheat(String[] pArguments) throws Exception
    {
        if (pArguments.length > 0 && "memdb".equalsIgnoreCase(pArguments[0])) {
            new BrowseMemDBGUI();
            return true;
        }
        return false;
    }

    public static void main(String[] pArgs)
    {
        TITLE = "Back End";
        new BackEndGUI(pArgs);
    }
}
