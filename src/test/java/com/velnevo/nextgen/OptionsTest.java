package com.velnevo.nextgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velnevo.AppFixture;
import com.velnevo.Gui;
import com.velnevo.config.Param;
import com.velnevo.network.BoxJobsTest;
import com.velnevo.opal.BoxPanel;
import com.velnevo.opal.Diagnostics;
import com.velnevo.tree.Box;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BoxStandIn;

/**
 * Tools > Mic popups with a box stand-in on 127.0.0.8 sending mic link reports, and
 * Tools > Options... (mic popups, firmware folder).
 */
public class OptionsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The preference node where the mic popup choice is saved as "ON" or "OFF". The tests read it
	 * directly to check what the menu item and the dialog stored.
	 */
	private static final Preferences stored = Preferences.userNodeForPackage(Diagnostics.class).node("diagnostics");
	private static boolean noPopup;
	private static BoxStandIn standIn;
	private static Box box;
	private static BoxPanel tab;

	@BeforeClass
	public static void connect() throws Exception
	{
		AppFixture.start();
		// The flag is saved here so close() can restore it, and popups are suppressed while the
		// box connects.
		noPopup = NextGenView.noPopup;
		NextGenView.noPopup = true;
		standIn = BoxJobsTest.standIn("127.0.0.8", "Box-8", "00:20:4A:00:00:08", "TELNET_PASSWORD_PLACEHOLDER", tmp.newFolder("ftp"));
		tab = BoxJobsTest.connect("127.0.0.8", "Box-8");
		box = tab.getBox();
		// Popups are turned back on because the first test needs to see them.
		NextGenView.noPopup = false;
	}

	@AfterClass
	public static void close() throws Exception
	{
		BoxJobsTest.closeTab(tab);
		standIn.close();
		NextGenView.noPopup = noPopup;
		// Whatever the tests chose, the saved choice ends as OFF.
		NextGenView.PrefMicPop.setValue("micpop", "OFF");
		PrefValue.saveAllPreferences();
	}

	@Test(timeout = 60000)
	public void micPopupsMenuShowsALinkReportOnlyWhenOn() throws Exception
	{
		AbstractButton micPopups = Gui.menuItem("micpopupbox");
		// The item is clicked only when it is unselected, so the toggle ends ON whatever state an
		// earlier run left behind.
		if (!micPopups.isSelected())
			EventQueue.invokeAndWait(micPopups::doClick);
		assertEquals("ON", stored.get("micpop", null));
		// This report for mic 3 with a last field of 1 is expected to show as "Mic 4 linked"; the
		// report further down, whose last field is 0, shows as "Mic 4 unlinked".
		box.getUDP().processMessage("{ mic 3 1 1 }");
		Gui.waitFor(() -> popup("Mic 4 linked") != null);
		// it closes by itself
		Gui.waitFor(() -> popup("Mic 4 linked") == null);

		EventQueue.invokeAndWait(micPopups::doClick);
		assertEquals("OFF", stored.get("micpop", null));
		box.getUDP().processMessage("{ mic 3 2 0 }");
		// An absence can't be waited for, so the test sleeps a fixed second to give a popup time
		// to appear if it were going to.
		Thread.sleep(1000);
		EventQueue.invokeAndWait(() -> assertEquals(null, popup("Mic 4 unlinked")));
	}

	@Test(timeout = 60000)
	public void optionsChooseMicPopupsAndTheFirmwareFolder() throws Exception
	{
		String folder = OptionDialog.PrefFirmwareManager.getValue("firmwaredir", Param.FirmwareDir);
		File fw = tmp.newFolder("fw");
		// Of these three files, only "2.7.0.zip" is expected in the list: neither the upper-case
		// "ZIP" file nor the text file is listed.
		for (String f : new String[] {"2.7.0.zip", "2.8.0.ZIP", "notes.txt"})
			Files.write(new File(fw, f).toPath(), "x".getBytes());
		AbstractButton micPopups = Gui.menuItem("micpopupbox");
		// The toggle starts OFF so that only the dialog's OK can turn it back on.
		if (micPopups.isSelected())
			EventQueue.invokeAndWait(micPopups::doClick);

		EventQueue.invokeAndWait(Gui.menuItem("jMenuOptions")::doClick);
		JDialog options = null;
		for (Window w : Window.getWindows())
			if (w instanceof OptionDialog && w.isShowing())
				options = (JDialog) w;
		// The click is queued rather than awaited, so this thread stays free for Gui.choose to
		// pick the fw folder in the chooser that the button opens.
		Gui.clickLater(Gui.find(options, AbstractButton.class, "jToggleButton1"));
		Gui.choose(fw);
		Gui.find(options, JCheckBox.class, "jMicPops").setSelected(true);
		EventQueue.invokeAndWait(Gui.find(options, AbstractButton.class, "okButton")::doClick);
		try
		{
			// The dialog's choices reach the menu item and the firmware manager only after OK, so
			// the test waits for both.
			Gui.waitFor(() -> micPopups.isSelected() && NextGenView.theFirmwareManager.getFirmwareFolder().equals(fw.getPath()));
			assertEquals("ON", stored.get("micpop", null));
			assertEquals("[2.7.0]", NextGenView.theFirmwareManager.getList().toString());
			assertFalse(options.isShowing());
		}
		finally
		{
			// The firmware folder read at the start is put back even when the asserts fail.
			OptionDialog.PrefFirmwareManager.setValue("firmwaredir", folder);
			PrefValue.saveAllPreferences();
		}
	}

	/** The popup showing this message, or null */
	private static JOptionPane popup(String message)
	{
		// Every window is searched, and the first showing one whose option pane has exactly this
		// message is returned.
		for (Window w : Window.getWindows())
		{
			JOptionPane p = Gui.find(w, JOptionPane.class, null);
			if (w.isShowing() && p != null && p.getMessage().equals(message))
				return p;
		}
		return null;
	}
}
