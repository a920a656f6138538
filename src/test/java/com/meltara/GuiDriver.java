package com.meltara;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives Swing windows of this JVM as a user would: finds the shown components, clicks buttons and
 * answers file choosers and message boxes. Needs a display (CI runs Xvfb and exports DISPLAY).
 */
public class GuiDriver {

	public static void requireDisplay() {
		if (GraphicsEnvironment.isHeadless()) {
			throw new IllegalStateException("The Swing tools need an X display: start Xvfb (e.g. Xvfb :99 &) and export DISPLAY=:99");
		}
	}

	/** Waits up to 20 s for a showing component of the class that matches, in any window. */
	public static <T extends Component> T find(Class<T> pClass, Predicate<T> pMatch) throws Exception {
		return find(null, pClass, pMatch);
	}

	/** Waits up to 20 s for a showing component of the class that matches, inside pRoot (null: any window). */
	public static <T extends Component> T find(Component pRoot, Class<T> pClass, Predicate<T> pMatch) throws Exception {
		for (int i = 0; i < 200; i++) {
			Object[] lFound = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Window lWindow : pRoot == null ? Window.getWindows() : new Window[0]) {
					if (lFound[0] == null && lWindow.isShowing()) lFound[0] = search(lWindow, pClass, pMatch);
				}
				if (pRoot != null) lFound[0] = search(pRoot, pClass, pMatch);
			});
			if (lFound[0] != null) return pClass.cast(lFound[0]);
			Thread.sleep(100);
		}
		throw new AssertionError("no " + pClass.getSimpleName() + " shown");
	}

	private static <T extends Component> T search(Component pComponent, Class<T> pClass, Predicate<T> pMatch) {
		if (pClass.isInstance(pComponent) && pComponent.isShowing() && pMatch.test(pClass.cast(pComponent))) return pClass.cast(pComponent);
		Component[] lChildren = pComponent instanceof JMenu ? ((JMenu) pComponent).getMenuComponents()
				: pComponent instanceof Container ? ((Container) pComponent).getComponents() : new Component[0];
		for (Component lChild : lChildren) {
			T lFound = search(lChild, pClass, pMatch);
			if (lFound != null) return lFound;
		}
		return null;
	}

	public static <T extends AbstractButton> T button(Class<T> pClass, String pText) throws Exception {
		return find(pClass, b -> pText.equals(b.getText()));
	}

	/** Clicks later on the event thread, so a modal dialog the click opens does not block the caller. */
	public static void click(AbstractButton pButton) throws Exception {
		SwingUtilities.invokeLater(() -> {
			pButton.doClick();
			// a chosen menu item closes its menu
			if (pButton instanceof JMenuItem && !(pButton instanceof JMenu)) MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		Thread.sleep(300);
	}

	public static void edt(Runnable pRunnable) throws Exception {
		SwingUtilities.invokeAndWait(pRunnable);
	}

	/** Picks the file in the file chooser that is open and approves it. */
	public static void chooseFile(File pFile) throws Exception {
		JFileChooser lChooser = find(JFileChooser.class, c -> true);
		edt(() -> {
			lChooser.setSelectedFile(pFile);
			lChooser.approveSelection();
		});
	}

	/** Returns the text of the message box that is open and presses its OK button. */
	public static String answerMessage() throws Exception {
		JOptionPane lPane = find(JOptionPane.class, p -> true);
		String lMessage = String.valueOf(lPane.getMessage());
		click(search(lPane, AbstractButton.class, b -> "OK".equals(b.getText())));
		return lMessage;
	}
}
