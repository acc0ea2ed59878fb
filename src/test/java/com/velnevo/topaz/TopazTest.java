package com.velnevo.topaz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnevo.AppFixture;
import com.velnevo.config.Param;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.nextgen.OptionDialog;
import com.velnevo.nextgen.PrefValue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HD Dual base on USB, played by a TopazPeer behind the FTDI stand-in, as TopazFinder (started
 * by the main view) finds it. Each test plugs a base of its own, and unplugs it at the end.
 */
public class TopazTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private TopazPeer peer;
	private TopazInstaller installer;
	private String firmwareDir;

	@After
	public void unplug() throws Exception {
		if (firmwareDir != null) {
			OptionDialog.PrefFirmwareManager.setValue("firmwaredir", firmwareDir);
			PrefValue.saveAllPreferences();
		}
		if (installer != null)
			click("cancelBut");
		peer.close();
		waitFor(5000, () -> tab(TopazPanel.class) == null);
		System.clearProperty("ftd2xx.devices");
	}

	@Test
	public void plugShowsBothTabsAndUnplugRemovesThem() throws Exception {
		TopazPanel tp = plug("2.6.1", "2.6.1", null);
		waitFor(5000, () -> tp.ready && tp.isLinked(1));
		assertEquals(tp.getTopazEngPanel(), tab(TopazPanelEng.class));
		assertEquals("HD Dual Eng", NextGenView.BoxTabs.getTitleAt(NextGenView.BoxTabs.indexOfComponent(tp.getTopazEngPanel())));
		// base version, command mic 1 linked with its version, mic 2 not linked
		assertTrue(labels(tp).containsAll(Arrays.asList("2.6.1", "linked, version 2.6.1", "not linked")));
		// a command typed in the engineering tab reaches the base, whose output is shown there
		EventQueue.invokeAndWait(() -> {
			tp.getTopazEngPanel().getInput().setText("show_nvram");
			tp.getTopazEngPanel().getInput().postActionEvent();
		});
		waitFor(3000, () -> tp.Output.getText().contains("0000: 01 23 45 67 89"));
		assertTrue(peer.commands.contains("show_nvram"));
		peer.close();
		waitFor(5000, () -> tab(TopazPanel.class) == null && tab(TopazPanelEng.class) == null);
	}

	@Test
	public void installerUpdatesBaseAndOldMicSkipsMicAtBundleVersion() throws Exception {
		useBundle();
		TopazPanel tp = plug("2.5.0", "2.6.1", "2.7.0");
		waitFor(5000, () -> tp.ready && tp.isLinked(1) && tp.isLinked(2));
		openInstaller(tp);
		waitFor(15000, () -> label("statusMsg").equals("HD Ready"));
		// command mic 1 is shown as "Mic 2", its subscription is the nvram row 0020
		assertEquals("2.5.0 2.7.0 2.6.1", label("statBase") + " " + label("statMic1") + " " + label("statMic2"));
		assertEquals("0123456789 66778899aa 1122334455", label("idBase") + " " + label("idMic1") + " " + label("idMic2"));
		click("startBut");
		waitFor(60000, () -> label("statusMsg").equals("Update Complete"));
		assertArrayEquals(TopazPeer.BASE_IMAGE, peer.baseImage);
		assertArrayEquals(TopazPeer.MIC_IMAGE, peer.micImage[0]);
		assertNull(peer.micImage[1]);
		// a base older than 2.6.0 keeps its register settings; the versions are written
		assertTrue(peer.commands.containsAll(Arrays.asList("we 0xad 0x1e", "we 0xa8 1",
				"we 0xa9 0x14 0x14", "version 2.7.0", "ota 1 version 2.7.0")));
		assertFalse(peer.commands.contains("mic_load 2"));
		assertEquals("2.7.0 2.7.0", label("statBase") + " " + label("statMic2"));
	}

	@Test
	public void twoBasesFoundTogetherGetOneTabEach() throws Exception {
		AppFixture.start();
		TopazPeer second = new TopazPeer(7131, "2.6.1", null, null);
		peer = new TopazPeer(7130, "2.6.1", null, null);
		System.setProperty("ftd2xx.devices", "HD Dual@127.0.0.1:7130,HD Dual@127.0.0.1:7131");
		try {
			// the second base is asked its version once the tabs are made
			waitFor(5000, () -> second.commands.contains("version"));
			assertEquals(2, Arrays.stream(NextGenView.BoxTabs.getComponents()).filter(c -> c instanceof TopazPanel).count());
			assertEquals(1, Collections.frequency(peer.commands, "version"));
		} finally {
			second.close();
		}
	}

	@Test
	public void micThatDoesNotRelinkAfterItsLoadIsAnError() throws Exception {
		useBundle();
		TopazPanel tp = plug("2.7.0", "2.6.1", null);
		peer.relinks = false;
		waitFor(5000, () -> tp.ready && tp.isLinked(1));
		openInstaller(tp);
		waitFor(15000, () -> label("statusMsg").equals("HD Ready"));
		click("startBut");
		waitFor(60000, () -> label("statMic2").equals("Update ERROR"));
		assertArrayEquals(TopazPeer.MIC_IMAGE, peer.micImage[0]);
		assertFalse(peer.commands.contains("ota 1 version 2.7.0"));
		EventQueue.invokeAndWait(() -> installer.dispose());
		installer = null;
	}

	@Test
	public void baseThatNeverAnswersIsNonResponsiveAfterReconnectAndReboot() throws Exception {
		TopazPanel tp = plug(null, null, null);
		openInstaller(tp);
		waitFor(100000, () -> label("statBase").equals("Non-Responsive"));
		assertEquals("Base ERROR", label("statusMsg"));
		// asked at plug-in, by the installer's reconnect, after its reboot
		assertEquals(3, Collections.frequency(peer.commands, "version"));
		assertTrue(peer.commands.contains("reboot"));
	}

	// Plugs a base in and returns its tab, once the main view's finder made it
	private TopazPanel plug(String base, String mic1, String mic2) throws Exception {
		AppFixture.start();
		// named while no peer is there: plugged in later, each test again on the same entry
		System.setProperty("ftd2xx.devices", "HD Dual@127.0.0.1:7130");
		Thread.sleep(1500);
		peer = new TopazPeer(7130, base, mic1, mic2);
		waitFor(5000, () -> tab(TopazPanel.class) != null);
		return tab(TopazPanel.class);
	}

	// Puts a 2.7.0 bundle in the firmware folder that the installer reads; unplug puts the old folder back
	private void useBundle() throws Exception {
		firmwareDir = OptionDialog.PrefFirmwareManager.getValue("firmwaredir", Param.FirmwareDir);
		TopazPeer.writeBundle(folder.getRoot(), "2.7.0");
		OptionDialog.PrefFirmwareManager.setValue("firmwaredir", folder.getRoot().getPath());
		PrefValue.saveAllPreferences();
	}

	private void openInstaller(TopazPanel tp) throws Exception {
		EventQueue.invokeAndWait(() -> tp.jButtonFirmware.doClick());
		for (Frame f : Frame.getFrames())
			if (f instanceof TopazInstaller && f.isVisible())
				installer = (TopazInstaller) f;
	}

	private void click(String name) throws Exception {
		EventQueue.invokeAndWait(() -> ((AbstractButton) find(installer, name)).doClick());
	}

	private String label(String name) {
		return ((JLabel) find(installer, name)).getText();
	}

	private static Component find(Container c, String name) {
		for (Component k : c.getComponents()) {
			Component f = name.equals(k.getName()) ? k : k instanceof Container ? find((Container) k, name) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	private static List<String> labels(Container c) {
		List<String> l = new ArrayList<String>();
		for (Component k : c.getComponents())
			if (k instanceof JLabel)
				l.add(((JLabel) k).getText());
		return l;
	}

	@SuppressWarnings("unchecked")
	private static <T> T tab(Class<T> type) {
		for (Component c : NextGenView.BoxTabs.getComponents())
			if (type.isInstance(c))
				return (T) c;
		return null;
	}

	private static void waitFor(long ms, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
