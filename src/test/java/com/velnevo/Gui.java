package com.velnevo;

import com.velnevo.nextgen.NextGenApp;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;

/**
 * What a user does in the main window, for the tests: menu items by name, buttons clicked from
 * the event queue, file choosers answered.
 */
public class Gui
{
	/** A main menu item by its component name */
	public static AbstractButton menuItem(String name)
	{
		for (Component m : NextGenApp.getApplication().getMainFrame().getJMenuBar().getComponents())
			for (Component c : ((JMenu) m).getMenuComponents())
				if (name.equals(c.getName()))
					return (AbstractButton) c;
		throw new AssertionError("no menu item " + name);
	}

	/** Clicks later, for a button whose action waits on a modal dialog */
	public static void clickLater(AbstractButton b)
	{
		EventQueue.invokeLater(b::doClick);
	}

	/** Answers the file chooser that shows up with this file */
	public static void choose(File f) throws Exception
	{
		JFileChooser[] fc = new JFileChooser[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (fc[0] = find(w, JFileChooser.class, null)) != null)
					return true;
			return false;
		});
		EventQueue.invokeAndWait(() -> {
			fc[0].setSelectedFile(f);
			fc[0].approveSelection();
		});
	}

	/** The first component of that class (and name, unless null) in c */
	public static <T extends Component> T find(Component c, Class<T> type, String name)
	{
		if (type.isInstance(c) && (name == null || name.equals(c.getName())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
			{
				T found = find(child, type, name);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Waits up to 10 s for the condition, checked on the event queue */
	public static void waitFor(BooleanSupplier condition) throws Exception
	{
		boolean[] ok = new boolean[1];
		for (int i = 0; i < 100 && !ok[0]; i++)
		{
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
		}
		if (!ok[0])
			throw new AssertionError("timed out");
	}
}
