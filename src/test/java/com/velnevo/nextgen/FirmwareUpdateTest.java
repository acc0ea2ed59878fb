package com.velnevo.nextgen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnevo.AppFixture;
import com.velnevo.Gui;
import com.velnevo.config.Param;
import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.network.BoxJobsTest;
import com.velnevo.opal.BoxPanel;
import com.velnevo.opal.FirmwareUpdateForm;
import com.velnevo.opal.mic.ChargerBaseTest;
import com.velnevo.topaz.TopazPanel;
import com.velnevo.topaz.TopazPeer;
import com.velnevo.tree.Box;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BoxStandIn;

/**
 * Firmware > Update Firmware of a box's base (through FirmwareManager.updateFWForBsh, the same
 * MultipleUpdater and Updater the menu runs) against a box stand-in on 127.0.0.4, the bundles it
 * refuses, and File > Encrypt bundle read back through the firmware folder scan.
 */
public class FirmwareUpdateTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static boolean noPopup;
	private static BoxStandIn standIn;
	private static File ftp;
	private static File fwFolder;
	private static Box box;
	private static BoxPanel tab;
	private static String folder;

	@BeforeClass
	public static void connect() throws Exception
	{
		AppFixture.start();
		noPopup = NextGenView.noPopup;
		NextGenView.noPopup = true;
		// ftp is the BoxStandIn's FTP root, where uploads land; fwFolder holds the bundles.
		ftp = tmp.newFolder("ftp");
		fwFolder = tmp.newFolder("fw");
		// The firmwaredir found before the class, restored in close.
		folder = OptionDialog.PrefFirmwareManager.getValue("firmwaredir", Param.FirmwareDir);
		standIn = BoxJobsTest.standIn("127.0.0.4", "Box-4", "00:20:4A:00:00:04", "TELNET_PASSWORD_PLACEHOLDER", ftp);
		tab = BoxJobsTest.connect("127.0.0.4", "Box-4");
		box = tab.getBox();
	}

	@AfterClass
	public static void close() throws Exception
	{
		BoxJobsTest.closeTab(tab);
		OptionDialog.PrefFirmwareManager.setValue("firmwaredir", folder);
		PrefValue.saveAllPreferences();
		standIn.close();
		NextGenView.noPopup = noPopup;
	}

	@Test(timeout = 60000)
	public void updateUploadsTheManifestFilesAndStartsTheBox() throws Exception
	{
		// The update must remove solo_old.bin and _solo_tmp, keep keep.txt and overwrite manifest.
		write("solo_old.bin", "manifest", "_solo_tmp", "keep.txt");
		// the manifest at its limits: MaxNBFiles names, one of MaxManifestLine characters
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < Param.MaxNBFiles - 1; i++)
			files.add("solo_" + i + ".bin");
		// With L = MaxManifestLine, the last name is solo_ (5 characters), L - 9 zero digits and
		// .bin (4), so L characters in all. Together with the loop's MaxNBFiles - 1 names, that
		// makes exactly MaxNBFiles.
		files.add(String.format("solo_%0" + (Param.MaxManifestLine - 9) + "d.bin", 0));
		bundle("2.7.0.zip", true, String.join("\n", files), files.toArray(new String[0]));
		int updates = updateCommands();
		final List<Object> shown = new Vector<Object>();
		// Records every text the status bar label receives during the update.
		PropertyChangeListener status = e -> shown.add(e.getNewValue());
		NextGenView.statusMessageLabel.addPropertyChangeListener("text", status);

		updateFirmware("2.7.0", "Update");

		NextGenView.statusMessageLabel.removePropertyChangeListener("text", status);
		TreeSet<String> expected = new TreeSet<String>(files);
		expected.add("manifest");
		expected.add("keep.txt");
		// Only the bundle's files, the manifest and keep.txt may remain.
		assertEquals(expected, new TreeSet<String>(Arrays.asList(ftp.list())));
		assertEquals(String.join("\n", files), read("manifest"));
		assertEquals("content of solo_1.bin", read("solo_1.bin"));
		// The manifest must have been written after every file it lists.
		for (String f : files)
			assertTrue(f, modified("manifest").compareTo(modified(f)) > 0);
		// Exactly one update command must follow the upload.
		assertEquals(updates + 1, updateCommands());
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Box-4: Writing flash", "Box-4: Update done")));
	}

	@Test(timeout = 60000)
	public void cancelUpdatesNothing() throws Exception
	{
		bundle("2.7.1.zip", true, "solo_a.bin", "solo_a.bin");
		// Cancel on the form must leave the folder and the command count as they were.
		assertNothingUploaded(() -> updateFirmware("2.7.1", "Cancel"));
	}

	@Test(timeout = 60000)
	public void refusedBundlesUploadNothing() throws Exception
	{
		// A bundle file that does not exist is refused with false.
		assertFalse(NextGenView.theFirmwareManager.updateFWForBsh(box, new File(fwFolder, "none.zip").getPath()));
		// not encrypted, no manifest, the manifest's limits passed
		assertRefused(bundle("2.8.0.zip", false, "solo_a.bin", "solo_a.bin"), "manifest not in bundle");
		// A null manifest builds a zip without one.
		assertRefused(bundle("2.8.1.zip", true, null, "solo_a.bin"), "manifest not in bundle");
		// One name more than MaxNBFiles.
		String[] tooMany = new String[Param.MaxNBFiles + 1];
		for (int i = 0; i < tooMany.length; i++)
			tooMany[i] = "solo_" + i + ".bin";
		assertRefused(bundle("2.9.0.zip", true, String.join("\n", tooMany), tooMany), "Too many files in manifest");
		// One character too many: 5 + (L - 8) + 4 = L + 1.
		String tooLong = String.format("solo_%0" + (Param.MaxManifestLine - 8) + "d.bin", 0);
		assertRefused(bundle("2.9.1.zip", true, tooLong, tooLong), "Manifest line too long");
	}

	@Test(timeout = 60000)
	public void aFailedUploadIsToldInADialogTitledWithTheBox() throws Exception
	{
		// The manifest names solo_b.bin, which the zip does not contain.
		bundle("2.8.2.zip", true, "solo_a.bin\nsolo_b.bin", "solo_a.bin");
		final List<String> told = new Vector<String>();
		// With popups on, another thread must close the failure dialog and the completion dialog
		// while updateFirmware waits.
		Thread reader = new Thread(() -> {
			try
			{
				// the failure, then the closing dialog
				told.add(ChargerBaseTest.closeOkDialog(10));
				told.add(ChargerBaseTest.closeOkDialog(10));
			}
			catch (Exception ex)
			{
			}
		});
		NextGenView.noPopup = false;
		reader.start();
		try
		{
			updateFirmware("2.8.2", "Update");
		}
		finally
		{
			NextGenView.noPopup = true;
		}
		reader.join();
		// The failure dialog's text begins with the box name.
		assertTrue(told.toString(), told.get(0).startsWith("Box-4: Update failed: solo_b.bin not in bundle"));
		assertEquals("Base Update: Base Firmware Update Complete", told.get(1));
	}

	@Test(timeout = 60000)
	public void aRefusedUploadStopsTheUpdate() throws Exception
	{
		// a folder where the box's FTP stores solo_c.bin: the server refuses the upload
		File inTheWay = new File(ftp, "_solo_c.bin");
		// mkdir must succeed, which shows the path was free.
		assertTrue(inTheWay.mkdir());
		bundle("2.9.2.zip", true, "solo_c.bin", "solo_c.bin");
		int updates = updateCommands();
		try
		{
			updateFirmware("2.9.2", "Update");
		}
		finally
		{
			inTheWay.delete();
		}
		// The refused file is not stored, and no update command is sent.
		assertFalse(new File(ftp, "solo_c.bin").exists());
		assertEquals(updates, updateCommands());
	}

	@Test(timeout = 60000)
	public void encryptBundleWritesTheCopyTheFolderScanReads() throws Exception
	{
		// The plain bundle is written into fwFolder without encryption.
		final File plain = bundle("3.0.0.zip", false, "solo_a.bin", "solo_a.bin");
		// File > Encrypt bundle, its file chooser answered with the plain zip
		EventQueue.invokeLater(() -> action("encryptBundle"));
		final JFileChooser fc = shown(JFileChooser.class);
		EventQueue.invokeAndWait(() -> {
			fc.setSelectedFile(plain);
			fc.approveSelection();
		});
		// Lets the events already queued run before the encrypted file is looked for.
		EventQueue.invokeAndWait(() -> {});
		// Written beside the plain bundle, with -enc before .zip.
		assertTrue(new File(fwFolder, "3.0.0-enc.zip").isFile());

		FirmwareBundle fb = listed("3.0.0-enc");
		// The listed bundle needs the cipher to read its entries back.
		fb.setCipher(NextGenView.theCipher);
		assertEquals(Arrays.asList("solo_a.bin"), fb.readLines("manifest"));
		// The bytes are compared in ISO-8859-1, the charset bundle wrote them in.
		assertArrayEquals("content of solo_a.bin".getBytes(StandardCharsets.ISO_8859_1), fb.getStream("solo_a.bin").readAllBytes());
	}

	@Test(timeout = 60000)
	public void updateFirmwareFollowsTheSelectedTabWithNoChargerBase() throws Exception
	{
		// an HD Dual plugged in: its tab has nothing for this menu, the box's tab has
		System.setProperty("ftd2xx.devices", "HD Dual@127.0.0.1:7131");
		Thread.sleep(1500);
		TopazPeer peer = new TopazPeer(7131, "2.6.1", "2.6.1", null);
		try
		{
			// Waits for the TopazPanel tab to appear.
			Gui.waitFor(() -> Gui.find(NextGenView.BoxTabs, TopazPanel.class, null) != null);
			EventQueue.invokeAndWait(() -> NextGenView.BoxTabs.setSelectedComponent(Gui.find(NextGenView.BoxTabs, TopazPanel.class, null)));
			// Update Firmware is disabled on the TopazPanel tab and enabled on the box's tab.
			assertFalse(NextGenView.jMenuUpdateFirmware.isEnabled());
			EventQueue.invokeAndWait(() -> NextGenView.BoxTabs.setSelectedComponent(tab));
			assertTrue(NextGenView.jMenuUpdateFirmware.isEnabled());
		}
		finally
		{
			peer.close();
			// Waits for the TopazPanel to go before clearing the property.
			Gui.waitFor(() -> Gui.find(NextGenView.BoxTabs, TopazPanel.class, null) == null);
			System.clearProperty("ftd2xx.devices");
		}
	}

	/** Firmware > Update Firmware on the box's tab, its form answered with a bundle and a button */
	private static void updateFirmware(final String bundle, final String button) throws Exception
	{
		// The bundle must be listed first, so the form's combo box can select it by name.
		listed(bundle);
		EventQueue.invokeAndWait(() -> NextGenView.BoxTabs.setSelectedComponent(tab));
		// invokeLater, so this thread can find the form while the action runs.
		EventQueue.invokeLater(() -> action("updateFirmware"));
		final FirmwareUpdateForm form = shown(FirmwareUpdateForm.class);
		EventQueue.invokeAndWait(() -> {
			find(form, JComboBox.class, null).setSelectedItem(bundle);
			find(form, JButton.class, button).doClick();
		});
		// the task ends by enabling the menu again
		while (!NextGenView.jMenuUpdateFirmware.isEnabled())
			Thread.sleep(100);
	}

	/** The bundle once the firmware folder scan lists it: Tools > Options' Browse stores the folder, which rescans it */
	private static FirmwareBundle listed(String name) throws Exception
	{
		OptionDialog.PrefFirmwareManager.setValue("firmwaredir", fwFolder.getPath());
		PrefValue.saveAllPreferences();
		// Polls the list 50 times 100 ms apart, about 5 s, each time reading a toArray copy.
		for (int i = 0; i < 50; i++)
		{
			Thread.sleep(100);
			for (Object o : NextGenView.theFirmwareManager.getList().toArray())
				if (((FirmwareBundle) o).getName().equals(name))
					return (FirmwareBundle) o;
		}
		throw new AssertionError(name + " not listed");
	}

	private static void action(String name)
	{
		// Looks up the named action in the application's action map for NextGenView and fires it
		// with an ActionEvent from the main frame.
		NextGenApp.getApplication().getContext().getActionMap(NextGenView.class, NextGenApp.getApplication().getMainView())
				.get(name).actionPerformed(new ActionEvent(NextGenApp.getApplication().getMainFrame(), 0, name));
	}

	/** The update refused the bundle: the status bar names why, nothing reached the box */
	private static void assertRefused(final File fw, String why) throws Exception
	{
		// updateFWForBsh returns true for these bundles even though it refuses them; the refusal
		// shows only in the status bar and the unchanged folder.
		assertNothingUploaded(() -> assertTrue(NextGenView.theFirmwareManager.updateFWForBsh(box, fw.getPath())));
		assertTrue(NextGenView.statusMessageLabel.getText(), NextGenView.statusMessageLabel.getText().contains(why));
	}

	/**
	 * Lets the checked step throw checked exceptions, which Runnable does not allow.
	 */
	interface Update
	{
		void run() throws Exception;
	}

	/** The box's files and commands are the same after the update as before */
	private static void assertNothingUploaded(Update update) throws Exception
	{
		// solo_old.bin gives the folder a file an accepted update would remove, so a refused
		// update must keep it.
		write("solo_old.bin");
		String[] before = ftp.list();
		int updates = updateCommands();
		update.run();
		// Compared as sets, since the order of list is not fixed.
		assertEquals(new TreeSet<String>(Arrays.asList(before)), new TreeSet<String>(Arrays.asList(ftp.list())));
		assertEquals(updates, updateCommands());
	}

	/** A bundle in the firmware folder: the manifest (none when null) and each file, encrypted or not */
	private static File bundle(String name, boolean encrypted, String manifest, String... files) throws Exception
	{
		// Builds the zip in memory, then writes it out either through theCipher or as it is.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip))
		{
			// When manifest is null the zip has no manifest entry.
			if (manifest != null)
			{
				z.putNextEntry(new ZipEntry("manifest"));
				z.write(manifest.getBytes(StandardCharsets.ISO_8859_1));
			}
			for (String f : files)
			{
				z.putNextEntry(new ZipEntry(f));
				// Each entry holds content of <name>, which the tests read back.
				z.write(("content of " + f).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		File fw = new File(fwFolder, name);
		if (encrypted)
			NextGenView.theCipher.encrypt(new ByteArrayInputStream(zip.toByteArray()), new FileOutputStream(fw));
		else
			Files.write(fw.toPath(), zip.toByteArray());
		return fw;
	}

	private static void write(String... names) throws Exception
	{
		for (String n : names)
			Files.write(new File(ftp, n).toPath(), "old".getBytes());
	}

	private static String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(ftp, name).toPath()), StandardCharsets.ISO_8859_1);
	}

	private static int updateCommands()
	{
		return Collections.frequency(standIn.received, "update");
	}

	private static FileTime modified(String name) throws Exception
	{
		return Files.getLastModifiedTime(new File(ftp, name).toPath());
	}

	/** The showing window of that type, or the component of that type in a showing window */
	private static <T extends Component> T shown(Class<T> type) throws Exception
	{
		// Up to 100 rounds 100 ms apart, about 10 s. A showing window of the type itself is
		// returned before anything searched inside it.
		for (int i = 0; i < 100; i++)
		{
			for (Window w : Window.getWindows())
			{
				if (w.isShowing() && type.isInstance(w))
					return type.cast(w);
				T t = w.isShowing() ? find(w, type, null) : null;
				if (t != null)
					return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The first component of that type in c (a button: with that text) */
	private static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component k : c.getComponents())
		{
			// When text is given, type must be a button class, because the match casts to
			// AbstractButton.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			// Searches depth-first; the first match in component order wins.
			T t = k instanceof Container ? find((Container) k, type, text) : null;
			if (t != null)
				return t;
		}
		return null;
	}
}
