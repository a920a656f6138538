/*
 * Main window of the batch upload tool, built once through getInstance and never through the
 * constructor. It splits the screen into a desktop for internal frames above a log panel, and adds
 * a Tools menu whose items map to the frames they open. Choosing an item adds its frame to the
 * desktop on first use and then shows and maximizes it. main sets the Windows look and feel, then
 * creates the instance.
 */
package com.meltara.common.registry.gui;

import com.meltara.common.gui.LogPanel;
import com.meltara.common.gui.MDIDesktopPane;
import com.meltara.common.gui.WindowMenu;
import com.meltara.common.utilities.CommonUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;

public class UploadMain extends JFrame implements ActionListener {

	public static final String ICONFILE = "upl.gif";
	public static final String UPLOADPATH = "UPLOADPATH";
	public static final String LOGFILENAME = "UploadLog.txt";

	/**
	 * volatile together with the second null check inside the lock means only one frame is built
	 * when two threads call getInstance at once.
	 */
	private static volatile UploadMain theInstance = null;

	protected JMenuBar jMenuBar;
	protected JPanel contentPane;

	/**
	 * Maps each menu item to the object it opens; actionPerformed looks up the clicked item here.
	 */
	private HashMap<JMenuItem,Object> menuItemWiseFrames;

	private MDIDesktopPane desktop;
	private JFileChooser fileChooser;
	private LogPanel logPanel;

	protected JMenuItem commonScriptMasterMenuItem;
	protected JMenuItem commonEodGUIMenuItem;
	protected JMenuItem commonReportsMenuItem;


	public static UploadMain getInstance() {

		if(theInstance == null) {
			synchronized (UploadMain.class) {
				if(theInstance == null)
					theInstance = new UploadMain();
			}
		}

		return theInstance;
	}

	private UploadMain() {
		this.initializeComponent();
	}

	private void initializeComponent() {

		Dimension lScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
		URL lIconUrl = null;

		// A missing icon resource leaves the default window icon.
		lIconUrl = Thread.currentThread().getContextClassLoader().getResource(ICONFILE);
		if (lIconUrl != null) {
			this.setIconImage(new ImageIcon(lIconUrl).getImage());
		}

		this.contentPane = (JPanel) getContentPane();
		this.contentPane.setLayout(new BorderLayout());

		JSplitPane lJSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		desktop = new MDIDesktopPane();
		JScrollPane lJScrollPane = new JScrollPane(desktop);
		lJSplitPane.setTopComponent(lJScrollPane);

		logPanel = new LogPanel(null, LOGFILENAME);
		logPanel.setPreferredSize(new Dimension(this.getWidth(), 200));
		lJScrollPane = new JScrollPane(logPanel);
		lJSplitPane.setBottomComponent(lJScrollPane);

		contentPane.add(lJSplitPane, BorderLayout.CENTER);

		fileChooser = new JFileChooser();
		// The UPLOADPATH system property, when set, picks the chooser's starting folder.
		String lFileDirectory = System.getProperty(UPLOADPATH);
		if(CommonUtilities.hasValue(lFileDirectory)) {
			fileChooser.setCurrentDirectory(new File(lFileDirectory));
		}

		//Set Maximized; the screen size is set first because a window manager may maximize only after setVisible returns
		this.setSize(lScreenSize);
		this.setExtendedState(this.getExtendedState()|Frame.MAXIMIZED_BOTH);

		this.jMenuBar = new JMenuBar();
		constructMenu();
		this.jMenuBar.add(new WindowMenu(desktop));

		this.setJMenuBar(this.jMenuBar);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setTitle("Batch Upload Utility");
		this.setVisible(true);
		// The divider is placed after the frame is shown, once its height reflects the screen
		// size, leaving 300 pixels for the log side.
		lJSplitPane.setDividerLocation(this.getHeight() - 300);

	}

	private void constructMenu() {

		JMenu lMenu = null;
		JMenuItem lSubMenu = null;

		// The map is created before any item is added, because addMenuItem stores into it.
		menuItemWiseFrames = new HashMap<JMenuItem,Object>();

		lMenu = this.jMenuBar.add(new JMenu("Tools"));
		addMenuItem(lMenu,  "Registry", new RegistryEditorFrameSet());
	}

	private void addMenuItem(JMenuItem pParentMenu, String pLabel, Object pObject) {

		JMenuItem lJMenuItem = new JMenuItem(pLabel);
		lJMenuItem.addActionListener(this);
		pParentMenu.add(lJMenuItem);
		if(pObject != null){
			menuItemWiseFrames.put(lJMenuItem,pObject);
		}
	}

	public void actionPerformed(ActionEvent pActionEvent) {

		// Only a JInternalFrame stored for the clicked item is shown; any other object is ignored.
		Object lObject = menuItemWiseFrames.get(pActionEvent.getSource());
		JInternalFrame lInternalFrame = null;

		if(lObject instanceof JInternalFrame)
			lInternalFrame = (JInternalFrame)lObject;

		if(lInternalFrame != null) {
			// The frame is added to the desktop only the first time, so later clicks reopen the
			// same frame.
			if(lInternalFrame.getParent() == null)
				desktop.add(lInternalFrame);
			lInternalFrame.setVisible(true);
			try {
				// A refused maximize is ignored and the frame stays at its current size.
				lInternalFrame.setMaximum(true);

			} catch (Exception lException) {
			}
		}
	}

	public static void main(String[] args) {

		try {
			// If this look and feel cannot be loaded, the error is printed and the default one
			// stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}

		UploadMain.getInstance();
	}
}
