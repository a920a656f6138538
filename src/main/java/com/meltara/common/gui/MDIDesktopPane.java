package com.meltara.common.gui;

import javax.swing.JDesktopPane;

/**
 * The desktop that holds a tool's internal frames.
 */
public class MDIDesktopPane extends JDesktopPane {

	private static final long serialVersionUID = 1L;

}
