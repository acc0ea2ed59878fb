package com.velnevo.opal.tools;

import static com.velnevo.opal.mic.ChargerBasePeer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnevo.AppFixture;
import com.velnevo.Gui;
import com.velnevo.config.Param;
import com.velnevo.network.BoxJobsTest;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.nextgen.OptionDialog;
import com.velnevo.nextgen.PrefValue;
import com.velnevo.opal.BoxPanel;
import com.velnevo.opal.DockingStationPanel;
import com.velnevo.opal.mic.ChargerBasePeer;
import com.velnevo.opal.mic.ChargerBaseTest;

import java.awt.EventQueue;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BoxStandIn;

/**
 * A 4-channel charger base (peer on 127.0.0.1:7120..) with a box tab (stand-in on 127.0.0.6):
 * Tools > Express Pair and Firmware > Update Firmware of both.
 */
public class ChargerBaseWithBoxTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static String folder;
	/**
	 * Saved once per class because setUp changes the flag in every test.
	 */
	private static boolean noPopup;
	private BoxStandIn box;
	private BoxPanel boxTab;
	private ChargerBasePeer base;
	private ChargerBasePeer.Mic mic1, mic3;

	@BeforeClass
	public static void firmwareFolder() throws Exception {
		AppFixture.start();
		noPopup = NextGenView.noPopup;
		folder = OptionDialog.PrefFirmwareManager.getValue("firmwaredir", Param.FirmwareDir);
		ChargerBaseTest.useBundle(tmp.newFolder("fw"));
	}

	@AfterClass
	public static void restore() {
		OptionDialog.PrefFirmwareManager.setValue("firmwaredir", folder);
		PrefValue.saveAllPreferences();
		NextGenView.noPopup = noPopup;
	}

	@After
	public void unplug() throws Exception {
		BoxJobsTest.closeTab(boxTab);
		box.close();
		base.unplug();
	}

	@Test(timeout = 180000)
	public void expressPairGivesEachMicItsBaseAndTheBoxEachMic() throws Exception {
		// Passing true keeps popups off, so the run's end is detected from the reboot command and
		// the re-enabled menu item rather than from a dialog.
		setUp("stubs/standin/replies.txt", 7120, true);
		Gui.clickLater(Gui.menuItem("jMenuAutoPair"));
		// done once the box is told to reboot and the menu item is back
		until(170, () -> sent().contains("reboot") && Gui.menuItem("jMenuAutoPair").isEnabled());

		// mic 1 and 3 pair with bb1 and bb2 (RFPI 0012345601 and 02), each in the first subscription
		assertTrue(mic1.commands.containsAll(Arrays.asList("set_subs 0", "we 0x20 0x00 0x12 0x34 0x56 0x01")));
		assertTrue(mic3.commands.containsAll(Arrays.asList("set_subs 0", "we 0x20 0x00 0x12 0x34 0x56 0x02")));
		List<String> sent = sent();
		assertTrue(sent.containsAll(Arrays.asList("we 0x0020 0x00 0x11 0x22 0x33 0x01", "we 0x00a0 0x00 0x11 0x22 0x33 0x03",
				"we 0x0035 0x08 0x00 0x25 0x15 0x30 0x03 0x10 0x02 0x00 0x02 0xc3")));
		// Each mic's key bytes must match those the box got for it. Mic 1's registers 0x25 and
		// 0x2d map to box addresses 0x0025 and 0x002d, and mic 3's to 0x00a5 and 0x00ad, which is
		// 0x80 further on.
		assertEquals(key(mic1.commands, "we 0x25 ", "we 0x2d "), key(sent, "we 0x0025 ", "we 0x002d "));
		assertEquals(key(mic3.commands, "we 0x25 ", "we 0x2d "), key(sent, "we 0x00a5 ", "we 0x00ad "));
		// Sixteen bytes in total, read from the "we 0x25" and "we 0x2d" commands.
		assertEquals(16, key(mic1.commands, "we 0x25 ", "we 0x2d ").size());
		assertEquals("reboot", sent.get(sent.size() - 1));
		// The 15 is what the peer answers to "attn" ("RF power = 15").
		assertEquals(15, base.tab().getDockingStation().getAttn(1));
	}

	@Test(timeout = 180000)
	public void aBaseWhoseSubscriptionsCannotBeReadIsStillWritten() throws Exception {
		File replies = tmp.newFile();
		// Every "bb1 show_nvram" reply is dropped, so bb1's subscriptions can't be read; the base
		// must still be written and the box still rebooted.
		Files.write(replies.toPath(), Files.readAllLines(Paths.get("stubs/standin/replies.txt")).stream()
				.filter(l -> !l.startsWith("bb1 show_nvram")).collect(Collectors.toList()));
		setUp(replies.getPath(), 7123, false);
		Gui.clickLater(Gui.menuItem("jMenuAutoPair"));
		ChargerBaseTest.closeOkDialog(170);
		List<String> sent = sent();
		assertTrue(sent.containsAll(Arrays.asList("we 0x0020 0x00 0x11 0x22 0x33 0x01", "reboot")));
	}

	@Test(timeout = 180000)
	public void aBaseWithAnotherCarriersMaskAbortsExpressPair() throws Exception {
		File replies = tmp.newFile();
		// bb2 now reports the mask 000001FF while the mics carry 000003FF, so Express Pair must
		// stop before writing anything.
		Files.write(replies.toPath(), Files.readAllLines(Paths.get("stubs/standin/replies.txt")).stream()
				.map(l -> l.equals("bb2 config => Carriers = 000003FF") ? "bb2 config => Carriers = 000001FF" : l)
				.collect(Collectors.toList()));
		setUp(replies.getPath(), 7121, false);
		Gui.clickLater(Gui.menuItem("jMenuAutoPair"));
		String summary = ChargerBaseTest.closeOkDialog(170);
		assertTrue(summary, summary.contains("Bad mask: Incorrect mask: 000001FF for bb2. Expected: 000003FF"));
		// No box subscription was written and no reboot was sent, and mic 1 was never given
		// "set_subs 0".
		assertFalse(sent().stream().anyMatch(c -> c.startsWith("we 0x0020") || c.equals("reboot")));
		assertFalse(mic1.commands.contains("set_subs 0"));
	}

	@Test(timeout = 180000)
	public void updateFirmwareUpdatesTheBoxAndTheDockedMics() throws Exception {
		File ftp = setUp("stubs/standin/replies.txt", 7122, false);
		Gui.clickLater(Gui.menuItem("firmwareUpdate"));
		ChargerBaseTest.answerForm(true, true);
		assertEquals("Base + Mic Update: Base and Mic Firmware Update Complete", ChargerBaseTest.closeOkDialog(170));
		ChargerBaseTest.assertProgrammed(mic1);
		ChargerBaseTest.assertProgrammed(mic3);
		assertTrue(sent().contains("update"));
		// Only the base files listed by the bundle's manifest, "manifest" and "solo.bin", may land
		// in the box's FTP folder.
		assertEquals(Arrays.asList("manifest", "solo.bin"), Arrays.asList(ftp.list()).stream().sorted().collect(Collectors.toList()));
	}

	/**
	 * The box connected (Box > Connect To), the base plugged in with mics 1 and 3 docked, then the
	 * box tab selected; returns the box's FTP folder
	 */
	private File setUp(String replies, int port, boolean quiet) throws Exception {
		// Popups stay off while connecting and plugging in, then take the test's `quiet` value.
		NextGenView.noPopup = true;
		File ftp = tmp.newFolder();
		box = new BoxStandIn(InetAddress.getByName("127.0.0.6"), "Box6", "00:20:4A:00:05:06", "TELNET_PASSWORD_PLACEHOLDER", replies);
		box.start(ftp.getPath());
		boxTab = BoxJobsTest.connect("127.0.0.6", "Box6");
		base = new ChargerBasePeer("4-Channel Charger Base", port);
		mic1 = base.dock(4, "0011223301", "000003FF");
		mic3 = base.dock(2, "0011223303", "000003FF");
		DockingStationPanel chargerTab = base.plugIn();
		// The charger tab is selected before the box tab, and the box tab ends up selected before
		// any menu action starts.
		EventQueue.invokeAndWait(() -> {
			NextGenView.BoxTabs.setSelectedComponent(chargerTab);
			NextGenView.BoxTabs.setSelectedComponent(boxTab);
		});
		NextGenView.noPopup = quiet;
		return ftp;
	}

	/** The commands the box received, unwrapped */
	private List<String> sent() {
		synchronized (box.received) {
			// A command wrapped as AVR "reboot" becomes reboot, and others pass unchanged. The
			// list is read under its own lock.
			return box.received.stream().map(c -> c.replaceAll("^AVR \"(.*)\"$", "$1")).collect(Collectors.toList());
		}
	}

	/** The key bytes of the two commands starting with these prefixes */
	private static List<Integer> key(List<String> commands, String... prefixes) {
		// For each prefix in order, every command starting with it contributes its space-separated
		// values, parsed with Integer.decode, so "0x20" becomes 32.
		List<Integer> k = new ArrayList<Integer>();
		synchronized (commands) {
			for (String p : prefixes)
				for (String c : commands)
					if (c.startsWith(p))
						for (String b : c.substring(p.length()).split(" "))
							k.add(Integer.decode(b));
		}
		return k;
	}
}
