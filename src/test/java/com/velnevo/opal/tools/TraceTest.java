package com.velnevo.opal.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnevo.AppFixture;
import com.velnevo.Gui;
import com.velnevo.events.BaseEvent;
import com.velnevo.events.ConfigEvent;
import com.velnevo.events.MicStatus;
import com.velnevo.events.RssiEvent;
import com.velnevo.events.StatusEvent;
import com.velnevo.network.BoxJobsTest;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.opal.BoxPanel;
import com.velnevo.opal.RssiData;
import com.velnevo.opal.status.NameEvent;
import com.velnevo.opal.status.NetStats;
import com.velnevo.opal.status.SerializationVersion;
import com.velnevo.tree.Box;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartPanel;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BoxStandIn;

/**
 * File > Start / Stop record events with a box stand-in on 127.0.0.8, and File > Play recorded
 * events (hidden in the menu) on a trace of two boxes.
 */
public class TraceTest
{
	/**
	 * Deleted by JUnit after all tests; holds the FTP folder and both trace files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Every byte printed to System.out after connect, so tests can wait for a command that the
	 * fake box echoes.
	 */
	private static final ByteArrayOutputStream commands = new ByteArrayOutputStream();
	/**
	 * The real System.out, kept so output still shows on the console and so close can put it back.
	 */
	private static PrintStream console;
	/**
	 * Value of NextGenView.noPopup before the tests, restored in close.
	 */
	private static boolean noPopup;
	private static BoxStandIn standIn;
	private static Box box;

	@BeforeClass
	public static void connect() throws Exception
	{
		AppFixture.start();
		noPopup = NextGenView.noPopup;
		NextGenView.noPopup = true;
		// The stand-in prints every command it receives: keep a copy
		console = System.out;
		// Each byte goes to both the console and commands; with autoflush on, each println is
		// pushed through at once.
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				console.write(b);
				commands.write(b);
			}
		}, true));
		// The fake box must be listening before connect is called with the same address and name.
		standIn = BoxJobsTest.standIn("127.0.0.8", "Box-8", "00:20:4A:00:00:08", "TELNET_PASSWORD_PLACEHOLDER", tmp.newFolder("ftp"));
		box = BoxJobsTest.connect("127.0.0.8", "Box-8").getBox();
	}

	@AfterClass
	public static void close() throws Exception
	{
		// On the event thread, closes the connected box's tab and any tab whose title starts with
		// /127.0.0., which covers the panels made by playing a trace.
		EventQueue.invokeAndWait(() -> {
			for (Component c : NextGenView.BoxTabs.getComponents())
				if (c instanceof BoxPanel && (((BoxPanel) c).getBox() == box || ((BoxPanel) c).getBox().toString().startsWith("/127.0.0.")))
					((BoxPanel) c).actionPerformed(null);
		});
		// The fake box is closed before stdout is put back, so anything it prints while shutting
		// down still reaches the copy.
		box.getUDP().stop();
		standIn.close();
		System.setOut(console);
		NextGenView.noPopup = noPopup;
	}

	@Test(timeout = 60000)
	public void recordWritesTheBoxReportsUntilStop() throws Exception
	{
		File trace = new File(tmp.getRoot(), "trace.dat");
		// Clicked later because the item opens a file dialog, which Gui.choose then answers.
		Gui.clickLater(Gui.menuItem("jMenuStartTrace"));
		Gui.choose(trace);
		// Starting a recording makes the app send netstats 1; once that is echoed, recording is
		// on.
		Gui.waitFor(() -> commands.toString().contains("netstats 1\""));
		// the box goes silent (an event without report), then names itself (not recorded)
		box.getUDP().fireStatusChanged(new StatusEvent(1));
		box.getUDP().processMessage("{ Lan name Box-8 }");
		box.getChat().sendCommand("mic");
		Gui.waitFor(() -> commands.toString().contains("\"mic\""));
		// The mic reply must land in the file, and the pause gives it time to arrive before
		// stopping.
		Thread.sleep(500);
		EventQueue.invokeAndWait(Gui.menuItem("jMenuStopTrace")::doClick);

		// Stopping turns the reports off again with netstats 0, and the two menu items swap their
		// enabled states.
		Gui.waitFor(() -> commands.toString().contains("netstats 0\""));
		assertTrue(Gui.menuItem("jMenuStartTrace").isEnabled());
		assertFalse(Gui.menuItem("jMenuStopTrace").isEnabled());
		List<Class<?>> recorded = new ArrayList<Class<?>>();
		// The file is a plain stream of serialized events; readObject throws EOFException at its
		// end, and that is the only way out of the loop.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(trace)))
		{
			while (true)
			{
				BaseEvent be = (BaseEvent) in.readObject();
				recorded.add(be.getClass());
				// Only the header has no address; every other event must come from the recorded
				// box.
				assertTrue(be instanceof SerializationVersion || be.getIP().getHostAddress().equals("127.0.0.8"));
			}
		}
		catch (EOFException end)
		{
		}
		assertEquals(SerializationVersion.class, recorded.get(0));
		assertTrue(recorded.contains(NetStats.class));
		assertTrue(recorded.contains(MicStatus.class));
		// The name message was processed but must not be among the recorded events.
		assertFalse(recorded.contains(NameEvent.class));
	}

	@Test(timeout = 60000)
	public void playShowsATabPerRecordedBox() throws Exception
	{
		File trace = new File(tmp.getRoot(), "two-boxes.dat");
		// Builds the trace by hand: a SerializationVersion header, then events that setIP tags
		// with an address.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(trace)))
		{
			out.writeObject(new SerializationVersion());
			for (BaseEvent be : new BaseEvent[] {new NetStats("{ netstat drop 1 0 8388608 0 0 }"),
					new RssiEvent("{ rssi 0 1 3 38 }"), new MicStatus("{ mic 0 4 3.9 }"),
					new MicStatus("{ mic 0 1 1 }"), new ConfigEvent("{ config 6 DHCP }")})
			{
				be.setIP(InetAddress.getByName("127.0.0.8"));
				out.writeObject(be);
			}
			// A second address, so playing must open a second tab.
			BaseEvent other = new MicStatus("{ mic 2 1 1 }");
			other.setIP(InetAddress.getByName("127.0.0.9"));
			out.writeObject(other);
		}
		Gui.clickLater(Gui.menuItem("jMenuPlayTrace"));
		Gui.choose(trace);

		// rows gives -1 until a tab exists, so the wait keeps polling; .8 got two MicStatus events
		// and .9 one.
		Gui.waitFor(() -> rows(played("/127.0.0.9"), "Monitor") == 1 && rows(played("/127.0.0.8"), "Monitor") == 2);
		BoxPanel p = played("/127.0.0.8");
		assertEquals("Network RSSI Battery Monitor Config", titles(p));
		TableModel monitor = Gui.find(tab(p, "Monitor"), JTable.class, null).getModel();
		// The row order follows the two MicStatus events as they were written.
		assertEquals("3.90 V", monitor.getValueAt(0, 1));
		assertEquals("linked", monitor.getValueAt(1, 1));
		assertEquals("DHCP", Gui.find(tab(p, "Config"), JTable.class, null).getModel().getValueAt(0, 1));
		assertEquals(0.5, series(p, "Network").getSeries(1).getValue(0).doubleValue(), 1e-6);
		assertEquals(3.9, series(p, "Battery").getSeries(0).getValue(0).doubleValue(), 1e-6);
		assertTrue(Gui.find(tab(p, "RSSI"), RssiData.class, null).getText().contains("-59.7 dBm"));
	}

	/**
	 * Returns null when no tab matches, which rows turns into -1.
	 */
	private static BoxPanel played(String title)
	{
		for (Component c : NextGenView.BoxTabs.getComponents())
			if (c instanceof BoxPanel && ((BoxPanel) c).getBox().toString().equals(title))
				return (BoxPanel) c;
		return null;
	}

	/**
	 * Tab titles in order, one space apart, for example "Network RSSI" for two tabs.
	 */
	private static String titles(BoxPanel p)
	{
		String t = "";
		for (int i = 0; i < p.getTabCount(); i++)
			t += (i > 0 ? " " : "") + p.getTitleAt(i);
		return t;
	}

	private static Component tab(BoxPanel p, String title)
	{
		// indexOfTab gives -1 for an unknown title, and getComponentAt then throws.
		return p.getComponentAt(p.indexOfTab(title));
	}

	private static int rows(BoxPanel p, String title)
	{
		return p == null ? -1 : Gui.find(tab(p, title), JTable.class, null).getRowCount();
	}

	private static TimeSeriesCollection series(BoxPanel p, String title)
	{
		// Assumes the tab holds a ChartPanel whose XY plot dataset is a TimeSeriesCollection; the
		// cast fails otherwise.
		return (TimeSeriesCollection) Gui.find(tab(p, title), ChartPanel.class, null).getChart().getXYPlot().getDataset();
	}
}
