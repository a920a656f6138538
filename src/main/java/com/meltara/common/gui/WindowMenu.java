package com.meltara.common.gui;

import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The "Window" menu of a desktop: lists its open frames each time it opens and brings the chosen one
 * to the front.
 */
public class WindowMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	private final MDIDesktopPane desktop;

	public WindowMenu(MDIDesktopPane pDesktop) {
		super("Window");
		desktop = pDesktop;
		addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent pEvent) {
				buildItems();
			}

			public void menuDeselected(MenuEvent pEvent) {
			}

			public void menuCanceled(MenuEvent pEvent) {
			}
		});
	}

	private void buildItems() {
		removeAll();
		for (final JInternalFrame lFrame : desktop.getAllFrames()) {
			JMenuItem lItem = new JMenuItem(lFrame.getTitle());
			lItem.addActionListener(pEvent -> {
				try {
					lFrame.setIcon(false);
					lFrame.setSelected(true);
				} catch (PropertyVetoException pException) {
					// the frame refused; it is still moved to the front
				}
				lFrame.toFront();
			});
			add(lItem);
		}
	}

}
