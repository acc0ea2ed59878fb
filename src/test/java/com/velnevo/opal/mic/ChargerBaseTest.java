/*
 * Exercises the charger base tab and mic firmware updates against ChargerBasePeer, one peer per
 * test on its own port from 7110 up. Class setup installs a single 2.6.1 bundle as the only
 * firmware and remembers the previous folder so it can be restored afterwards. Each test docks
 * mics in the peer, plugs the base in, drives the tab or menus on the event thread, and then
 * checks what the peer recorded: commands, image bytes, boot code counts and CBUS bit modes. The
 * public helpers useBundle, assertProgrammed, answerForm and closeOkDialog are shared with the
 * box-plus-base tests.
 */
package com.velnevo.opal.mic;

import static com.velnevo.opal.mic.ChargerBasePeer.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velnevo.AppFixture;
import com.velnevo.Gui;
import com.velnevo.config.Param;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.nextgen.OkDialog;
import com.velnevo.nextgen.OptionDialog;
import com.velnevo.nextgen.PrefValue;
import com.velnevo.opal.DockingStationPanel;
import com.velnevo.opal.FirmwareUpdateForm;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The charger base on USB, played by a peer on 127.0.0.1:7110..: its tab, the tab's buttons and
 * Firmware > Update Firmware of the docked mics. A 4-channel base's mics 1..4 sit in physical
 * slots 4, 1, 2 and 7 (from 0).
 */
public class ChargerBaseTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * These descriptions are the product descriptions the peer uses to find its own device and
	 * tab.
	 */
	static final String EIGHT = "8-Channel Charger Base", FOUR = "4-Channel Charger Base";
	/**
	 * The 200-byte image fills two 128-byte XMODEM blocks, so a mic receives 256 bytes. The first
	 * 200 of those must equal this image.
	 */
	static final byte[] IMAGE = new byte[200];
	static {
		Arrays.fill(IMAGE, (byte) 0x5a);
	}
	private static String folder;

	@BeforeClass
	public static void firmwareFolder() throws Exception {
		AppFixture.start();
		// The current folder is saved so restore() can put it back.
		folder = OptionDialog.PrefFirmwareManager.getValue("firmwaredir", Param.FirmwareDir);
		useBundle(tmp.newFolder("fw"));
	}

	@AfterClass
	public static void restore() {
		OptionDialog.PrefFirmwareManager.setValue("firmwaredir", folder);
		PrefValue.saveAllPreferences();
	}

	@Test(timeout = 60000)
	public void plugShowsTheTabUnplugRemovesItAndPlugAgainBringsItBack() throws Exception {
		// named while no peer is there: the base is plugged in later, then again on the same entry
		System.setProperty("ftd2xx.devices", EIGHT + "@127.0.0.1:7110");
		Thread.sleep(1500);
		JLabel chg = Gui.find(NextGenApp.getApplication().getMainFrame(), JLabel.class, "jLabelCHG");
		for (int plug = 0; plug < 2; plug++) {
			ChargerBasePeer base = new ChargerBasePeer(EIGHT, 7110);
			DockingStationPanel tab = base.plugIn();
			try {
				until(5, chg::isVisible);
				assertEquals("Charger Base Connected", NextGenView.statusMessageLabel.getText());
				assertEquals(EIGHT, NextGenView.BoxTabs.getTitleAt(NextGenView.BoxTabs.indexOfComponent(tab)));
				// An 8-channel base enables all eight mic choices, in button order.
				assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", choices(tab).toString());
			} finally {
				base.unplug();
			}
			until(5, () -> !chg.isVisible());
		}
	}

	@Test(timeout = 30000)
	public void fourChannelBaseOffersMics1To4OnItsSlots() throws Exception {
		ChargerBasePeer base = new ChargerBasePeer(FOUR, 7111);
		DockingStationPanel tab = base.plugIn();
		try {
			// Buttons follow physical slots. For the 4-channel base, slot 1 holds mic 2, slot 2
			// mic 3, slot 4 mic 1 and slot 7 mic 4, so the enabled texts read 2, 3, 1, 4.
			assertEquals("[2, 3, 1, 4]", choices(tab).toString());
			select(tab, "4");
			// The low nibble of the bit mode is the slot: 0xf7 selects slot 7 (mic 4) and 0xf4
			// selects slot 4 (mic 1).
			assertEquals(0xf7, tab.getDockingStation().getDevice().getBitMode());
			select(tab, "1");
			assertEquals(0xf4, tab.getDockingStation().getDevice().getBitMode());
		} finally {
			base.unplug();
		}
	}

	@Test(timeout = 30000)
	public void twoBasesPluggedTogetherShowOneTabEach() throws Exception {
		ChargerBasePeer eight = new ChargerBasePeer(EIGHT, 7114), four = new ChargerBasePeer(FOUR, 7115);
		System.setProperty("ftd2xx.devices", EIGHT + "@127.0.0.1:7114," + FOUR + "@127.0.0.1:7115");
		try {
			until(10, () -> eight.tab() != null && four.tab() != null);
			assertEquals(2, Arrays.stream(NextGenView.BoxTabs.getComponents()).filter(c -> c instanceof DockingStationPanel).count());
		} finally {
			eight.unplug();
			four.unplug();
		}
	}

	@Test(timeout = 30000)
	public void theReaderStartedRightAfterAStopReadsOn() throws Exception {
		ChargerBasePeer base = new ChargerBasePeer(FOUR, 7116);
		// Slot 4 is mic 1; a mic must be docked for the peer to answer the "attn" command.
		base.dock(4, "0011223301", "000003FF");
		DockingStationPanel tab = base.plugIn();
		try {
			tab.getDockingStation().stopReader();
			tab.getDockingStation().startReader();
			tab.getDockingStation().sendCommand("attn");
			until(5, () -> tab.jTextArea1.getText().contains("RF power = 15"));
		} finally {
			base.unplug();
		}
	}

	@Test(timeout = 150000)
	public void tabButtonsProgramBootChargeAndSendCommands() throws Exception {
		ChargerBasePeer base = new ChargerBasePeer(FOUR, 7112);
		// Mic 1 goes in slot 4 and mic 3 in slot 2. Slot 1, which is mic 2, stays empty.
		ChargerBasePeer.Mic mic1 = base.dock(4, "0011223301", "000003FF"), mic3 = base.dock(2, "0011223303", "000003FF");
		DockingStationPanel tab = base.plugIn();
		try {
			// a typed command goes to the selected mic, its answer shows in the output
			select(tab, "3");
			EventQueue.invokeAndWait(() -> {
				Gui.find(tab, JTextField.class, "Input").setText("attn");
				Gui.find(tab, JTextField.class, "Input").postActionEvent();
			});
			until(5, () -> tab.jTextArea1.getText().contains("RF power = 15"));
			assertEquals(Arrays.asList("attn"), mic3.commands);
			mic3.commands.clear();

			// Program mics: mics only; mic 2's empty slot is passed over
			Gui.clickLater(Gui.find(tab, JButton.class, "jUpgradeButton"));
			answerForm(false, true);
			// Mic 1's button, at index 4, is disabled while programming runs. The test waits for
			// it to go disabled and then enabled again, which marks the start and the end of the
			// run.
			until(5, () -> !tab.allMicButton[4].isEnabled());
			until(60, () -> tab.allMicButton[4].isEnabled());
			for (ChargerBasePeer.Mic m : Arrays.asList(mic1, mic3)) {
				assertProgrammed(m);
				m.commands.clear();
			}

			// Boot mics: ends on mic 1 after the last slot
			base.bitModes.clear();
			Gui.clickLater(Gui.find(tab, JButton.class, "jFlashBootButton"));
			// Booting walks the slots up to slot 7 and then returns to slot 4. Each mic took boot
			// code once while being programmed and once now, hence the count of 2.
			until(40, () -> last(base, 2).equals(Arrays.asList(0xf7, 0xf4)));
			assertEquals(2, mic1.bootCodes);
			assertEquals(2, mic3.bootCodes);

			EventQueue.invokeAndWait(Gui.find(tab, JButton.class, "jChargeModeButton")::doClick);
			// 0xf8 has a low nibble of 8, which the peer treats as no slot selected; 0xf0 follows.
			until(1, () -> last(base, 2).equals(Arrays.asList(0xf8, 0xf0)));
		} finally {
			base.unplug();
		}
	}

	@Test(timeout = 90000)
	public void updateFirmwareUpdatesTheDockedMics() throws Exception {
		ChargerBasePeer base = new ChargerBasePeer(FOUR, 7113);
		ChargerBasePeer.Mic mic4 = base.dock(7, "0011223304", "000003FF");
		DockingStationPanel tab = base.plugIn();
		boolean noPopup = NextGenView.noPopup;
		// Popups must show here, because the completion is read from the OK dialog; the old flag
		// is restored in finally.
		NextGenView.noPopup = false;
		try {
			// The charger tab is selected so that Firmware > Update Firmware applies to the base.
			EventQueue.invokeAndWait(() -> NextGenView.BoxTabs.setSelectedComponent(tab));
			Gui.clickLater(Gui.menuItem("firmwareUpdate"));
			answerForm(false, true);
			assertEquals("Mic Update: Mic Firmware Update Complete", closeOkDialog(80));
			assertProgrammed(mic4);
		} finally {
			NextGenView.noPopup = noPopup;
			base.unplug();
		}
	}

	/** The bundle 2.6.1 with the mic image IMAGE and a two-line script, alone in the firmware folder */
	public static void useBundle(File dir) throws Exception {
		// Writes the bundle, makes its folder the firmware folder, saves the preferences, then
		// waits until the firmware manager counts exactly one bundle.
		ChargerBasePeer.makeBundle(dir, "2.6.1", IMAGE, "rf_power 5", "set_name mic");
		OptionDialog.PrefFirmwareManager.setValue("firmwaredir", dir.getPath());
		PrefValue.saveAllPreferences();
		until(5, () -> NextGenView.theFirmwareManager.getNumber() == 1);
	}

	/** The mic got the boot loader, the image, then the version and the script */
	public static void assertProgrammed(ChargerBasePeer.Mic m) {
		byte[] got = m.image.toByteArray();
		// The length must be exactly 256, two full XMODEM blocks. Only blocks with a valid header
		// and CRC are kept by the peer.
		assertEquals(256, got.length);
		assertArrayEquals(IMAGE, Arrays.copyOf(got, IMAGE.length));
		// The commands must be exactly these, in this order, so callers clear the list between
		// phases.
		assertEquals(Arrays.asList("version 2.6.1", "rf_power 5", "set_name mic"), m.commands);
	}

	/** Answers the update form with Update, after checking which parts it offers */
	public static void answerForm(boolean base, boolean mics) throws Exception {
		FirmwareUpdateForm[] f = new FirmwareUpdateForm[1];
		until(10, () -> (f[0] = showing(FirmwareUpdateForm.class)) != null);
		List<JCheckBox> boxes = all(f[0], JCheckBox.class);
		// The first check box is the base and the second the mics; each counts as offered only
		// when it is both selected and enabled.
		assertEquals(base, boxes.get(0).isSelected() && boxes.get(0).isEnabled());
		assertEquals(mics, boxes.get(1).isSelected() && boxes.get(1).isEnabled());
		assertEquals("2.6.1", Gui.find(f[0], JComboBox.class, null).getSelectedItem());
		EventQueue.invokeAndWait(() -> {
			for (JButton b : all(f[0], JButton.class))
				if (b.getText().equals("Update"))
					b.doClick();
		});
	}

	/** Waits for the OK dialog, closes it and returns its title and message, as "title: message" */
	public static String closeOkDialog(int seconds) throws Exception {
		OkDialog[] d = new OkDialog[1];
		// The one-element array carries the dialog out of the lambda, which also serves as the
		// wait condition.
		until(seconds, () -> (d[0] = showing(OkDialog.class)) != null);
		String text = d[0].getTitle() + ": " + Gui.find(d[0], JEditorPane.class, null).getText();
		EventQueue.invokeAndWait(d[0]::OkClose);
		return text;
	}

	/**
	 * Returns the first showing window of that type, or null when none is showing.
	 */
	private static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && type.isInstance(w))
				return type.cast(w);
		return null;
	}

	/** Every component of that type in c */
	private static <T> List<T> all(Container c, Class<T> type) {
		// The search is depth first and recursive, so components nested at any depth are included
		// in tree order.
		List<T> l = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				l.add(type.cast(k));
			if (k instanceof Container)
				l.addAll(all((Container) k, type));
		}
		return l;
	}

	private static List<Integer> last(ChargerBasePeer base, int n) {
		// The peer's watch thread adds to this synchronized list, so it is copied while holding
		// the list's own lock. With fewer than n entries, everything is returned.
		synchronized (base.bitModes) {
			return new ArrayList<Integer>(base.bitModes.subList(Math.max(0, base.bitModes.size() - n), base.bitModes.size()));
		}
	}

	/** The texts of the enabled mic choices, in button order Mic1..Mic8 */
	private static List<String> choices(DockingStationPanel tab) {
		// Disabled buttons are skipped, so empty or absent slots drop out.
		List<String> l = new ArrayList<String>();
		for (JRadioButton b : tab.allMicButton)
			if (b.isEnabled())
				l.add(b.getText());
		return l;
	}

	private static void select(DockingStationPanel tab, String mic) throws Exception {
		// Every button with this text is clicked on the event thread.
		EventQueue.invokeAndWait(() -> {
			for (AbstractButton b : tab.allMicButton)
				if (b.getText().equals(mic))
					b.doClick();
		});
	}
}
