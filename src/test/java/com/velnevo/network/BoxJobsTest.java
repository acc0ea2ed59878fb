/*
 * Drives the Box menu's jobs through the running Swing UI, then checks each one against what a
 * BoxStandIn received or what the UI shows. connectBox2 connects one box on IP2 for the whole
 * class, and closeBox2 closes it. Tests that need a second box start one on IP3 and close it in
 * their own finally. Helpers post clicks and field edits onto the event queue and find windows and
 * components by type or by button text. until polls conditions on the event queue, so Swing state
 * is read on the Swing thread, and ScanAndExitTest and FirmwareUpdateTest reuse these helpers.
 */
package com.velnevo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnevo.AppFixture;
import com.velnevo.Gui;
import com.velnevo.chat.Chat;
import com.velnevo.chat.EnablePremium;
import com.velnevo.chat.PassDialog;
import com.velnevo.chat.SetIPConfig;
import com.velnevo.network.equipment.EquipmentList;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.nextgen.UsernamePasswordDialog;
import com.velnevo.opal.BoxPanel;
import com.velnevo.opal.SetNameDialog;
import com.velnevo.tree.Box;
import com.velnevo.ui.IPAddressPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BoxStandIn;

/**
 * The Box menu's jobs, as a user runs them, against box stand-ins: 127.0.0.2 stays connected for
 * the class, 127.0.0.3 comes and goes.
 */
public class BoxJobsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static final String IP2 = "127.0.0.2", IP3 = "127.0.0.3", DEFAULT = "TELNET_PASSWORD_PLACEHOLDER";
	/**
	 * PassDialog.PrefTelnetPass keeps passwords per MAC, so each box's password is set under its
	 * MAC.
	 */
	static final String MAC2 = "00:20:4A:00:03:02", MAC3 = "00:20:4A:00:03:03";
	/**
	 * The noPopup value found before the class runs; closeBox2 puts it back.
	 */
	private static boolean noPopup;
	private static BoxStandIn box2;
	private static File ftp2;
	/**
	 * open selects this tab before clicking a Box menu item, so the dialog acts on 127.0.0.2.
	 */
	private static BoxPanel tab2;

	@BeforeClass
	public static void connectBox2() throws Exception
	{
		AppFixture.start();
		noPopup = NextGenView.noPopup;
		NextGenView.noPopup = true;
		PassDialog.PrefTelnetPass.setValue(MAC2, DEFAULT);
		// the stand-in starts with the built-in FTP login
		Preferences.userNodeForPackage(Box.class).node(IP2).removeNode();
		box2 = standIn(IP2, "Box2", MAC2, DEFAULT, ftp2 = tmp.newFolder());
		tab2 = connect(IP2, "Box2");
	}

	@AfterClass
	public static void closeBox2() throws Exception
	{
		// The tab is closed while box2 is still listening, before box2.close.
		closeTab(tab2);
		box2.close();
		NextGenView.noPopup = noPopup;
	}

	@Test(timeout = 90000)
	public void connectToRefusesABadAddressAndOpensATabPerBox() throws Exception
	{
		// Turns popups on so the IPAddressPanel, EquipmentList and PassDialog really show; the
		// finally sets noPopup back to true.
		NextGenView.noPopup = false;
		PassDialog.PrefTelnetPass.setValue("remember", "true");
		PassDialog.PrefTelnetPass.setValue(MAC3, DEFAULT);
		// The tab count to compare against, both after the refused address and after Box3's tab is
		// closed.
		int tabs = NextGenView.BoxTabs.getTabCount();
		BoxStandIn box3 = null;
		try
		{
			IPAddressPanel ask = connectTo("127.0.0.256");
			assertTrue(ask.isShowing());
			type(ask, IP3); // no box answers there yet
			// An empty invokeAndWait lets every event already queued run, including any reaction
			// to OK, before the tab count is read.
			EventQueue.invokeAndWait(() -> {});
			assertEquals(tabs, NextGenView.BoxTabs.getTabCount());

			// the stored password is refused: the password dialog asks for it
			box3 = standIn(IP3, "Box3", MAC3, "s3cret", tmp.newFolder());
			connectTo(IP3);
			// Connect To lists the found box in an EquipmentList; Select all and OK pick it.
			EquipmentList list = showing(EquipmentList.class);
			EventQueue.invokeAndWait(() -> {
				Gui.find(list, JCheckBox.class, "SelectAll").doClick();
				Gui.find(list, JButton.class, "okButton").doClick();
			});
			// Box3 was started with s3cret while MAC3's stored password is DEFAULT, so the
			// PassDialog shows and is answered with s3cret.
			type(showing(PassDialog.class), "s3cret");
			// Allows up to 10 s, since the password exchange comes first; getAllBoxes()[0] is
			// taken as the box just connected.
			BoxPanel tab3 = panel(BoxFinder.getAllBoxes()[0], 10);
			assertEquals(tabs + 1, NextGenView.BoxTabs.getTabCount());
			// The title can arrive after the tab itself, so it is polled for.
			until(5, () -> NextGenView.BoxTabs.getTitleAt(NextGenView.BoxTabs.indexOfComponent(tab3)).equals("Box3"));

			// its close button closes the chat
			int port = tab3.getBox().getUDP().getPort();
			closeTab(tab3);
			// An effectively final copy for the lambda, since box3 is reassigned.
			final BoxStandIn b = box3;
			until(5, () -> sent(b, "startp 0") && b.received.contains("disable") && b.received.contains("udp " + port + " 0"));
			assertEquals(tabs, NextGenView.BoxTabs.getTabCount());
		}
		finally
		{
			NextGenView.noPopup = true;
			if (box3 != null)
				box3.close();
		}
	}

	@Test(timeout = 30000)
	public void theTabShowsTheConsoleAndTheBoxReports() throws Exception
	{
		Chat chat = tab2.getBox().getChat();
		JTextArea console = Gui.find(chat, JTextArea.class, "Output");
		JTextField input = Gui.find(chat, JTextField.class, "Input");
		// Each command is put in the Input field and fired through postActionEvent on the event
		// queue, the field's own action path.
		for (String command : new String[] {"select 2", "rf", "test"})
			EventQueue.invokeAndWait(() -> {
				input.setText(command);
				input.postActionEvent();
			});
		// Output must hold the enable prompt and the reply to select 2.
		until(5, () -> console.getText().contains("(enable)#") && console.getText().contains("Selected baseband 2"));
		JTable monitor = Gui.find(tab2.getDiagnosticsPanel(), JTable.class, null);
		// value returns null until a row with that key appears, so each check puts the literal
		// first or tests for != null.
		until(5, () -> "6.8.0.2".equals(value(monitor, "Version LTX")) && "linked".equals(value(monitor, "Mic 1"))
				&& value(monitor, "RF mic 1") != null && "Passed".equals(value(monitor, "Test RF bb1")));
		JTable config = Gui.find(tab2.getConfigPanel(), JTable.class, null);
		until(5, () -> value(config, "IP configuration") != null && "Room A (id 1)".equals(value(config, "DSP 0"))
				&& value(config, "Gain mic to base") != null && value(config, "Eqz mic to base channel 0") != null);
	}

	@Test(timeout = 90000)
	public void theTabIconTellsWhenTheBoxGoesSilentAndComesBack() throws Exception
	{
		PassDialog.PrefTelnetPass.setValue(MAC3, DEFAULT);
		BoxStandIn box3 = standIn(IP3, "Box3", MAC3, DEFAULT, tmp.newFolder());
		BoxPanel tab3 = connect(IP3, "Box3");
		// The first child of the tab's header is the label that carries the icon; the icon shown
		// while the box talks is kept so later icons can be compared by identity.
		JLabel label = (JLabel) tab3.getButtonTabComponent().getComponent(0);
		Icon talking = label.getIcon();
		box3.close();
		// Gives the chat up to 25 s to notice that the box is silent and swap the icon.
		until(25, () -> label.getIcon() != talking);
		box3 = standIn(IP3, "Box3", MAC3, DEFAULT, tmp.newFolder());
		try
		{
			// the next command reconnects, and the box's replies come again
			for (int i = 0; i < 10 && label.getIcon() != talking; i++)
			{
				// Up to ten commands 2 s apart, about 20 s, stopping as soon as the talking icon
				// is back.
				tab3.getBox().getChat().sendCommand("version");
				Thread.sleep(2000);
			}
			// until(1) after the loop turns an icon that is still wrong into a failure.
			until(1, () -> label.getIcon() == talking);
		}
		finally
		{
			closeTab(tab3);
			box3.close();
		}
	}

	@Test(timeout = 30000)
	public void connectToABoxWithoutTelnetGivesUp() throws Exception
	{
		// a box that answers the discovery probe, its telnet closed
		DatagramSocket box = new DatagramSocket(new InetSocketAddress("127.0.0.5", 30718));
		// Answers one probe. The 4-byte buffer keeps only the probe's first 4 bytes, and the
		// 30-byte reply, all zero except byte 3 set to 0xF7, goes back to the probe's sender.
		new Thread(() -> {
			try
			{
				DatagramPacket probe = new DatagramPacket(new byte[4], 4);
				box.receive(probe);
				byte[] reply = new byte[30];
				reply[3] = (byte) 0xF7;
				box.send(new DatagramPacket(reply, 30, probe.getSocketAddress()));
			}
			catch (IOException ex)
			{
			}
		}).start();
		try
		{
			assertFalse(new BoxFinder().connectTo(InetAddress.getByName("127.0.0.5")));
		}
		finally
		{
			box.close();
		}
	}

	@Test(timeout = 30000)
	public void aDroppedLinkComesBackWithOneSetOfThreads() throws Throwable
	{
		BoxStandIn box3 = standIn(IP3, "Box3", MAC3, DEFAULT, tmp.newFolder());
		// The Chat is built directly on a Connection, with no tab, so only the chat's own threads
		// and link are involved.
		Chat chat = new Chat(new Connection(IP3, MAC3));
		// The number of Chat: threads after the first connection; after the reconnect the count
		// must not be higher.
		long threads = chatThreads();
		box3.close();
		final BoxStandIn b = box3 = standIn(IP3, "Box3", MAC3, DEFAULT, tmp.newFolder());
		try
		{
			// the first command goes before the drop shows; the second reconnects and is sent again
			chat.sendCommandToLantronix("select 1");
			chat.sendCommandToLantronix("select 2");
			// Within 5 s the reconnect must have delivered select 2 and no extra Chat threads may
			// be left.
			until(5, () -> b.received.contains("select 2") && chatThreads() <= threads);
		}
		finally
		{
			chat.disconnect();
			box3.close();
		}
	}

	@Test(timeout = 30000)
	public void commandsSentWhileTheBoxIsAwayDoNotStopTheChat() throws Throwable
	{
		BoxStandIn box3 = standIn(IP3, "Box3", MAC3, DEFAULT, tmp.newFolder());
		Chat chat = new Chat(new Connection(IP3, MAC3));
		// The box goes away before any command, so all four sends meet a dead link.
		box3.close();
		for (int i = 1; i <= 4; i++)
			chat.sendCommandToLantronix("select " + i);
		final BoxStandIn b = box3 = standIn(IP3, "Box3", MAC3, DEFAULT, tmp.newFolder());
		try
		{
			// After the restart one more command must get through, which shows the chat kept
			// running.
			chat.sendCommandToLantronix("select 5");
			until(5, () -> b.received.contains("select 5"));
		}
		finally
		{
			chat.disconnect();
			box3.close();
		}
	}

	@Test(timeout = 30000)
	public void executeCommandReturnsTheReply() throws Throwable
	{
		// a box that answers a command after 100 ms
		ServerSocket server = new ServerSocket(23, 1, InetAddress.getByName("127.0.0.5"));
		// Serves one connection: it reads up to the first newline, answers 100 ms later, then
		// keeps the socket open 1 s before closing it.
		new Thread(() -> {
			try (Socket s = server.accept())
			{
				while (s.getInputStream().read() != '\n')
					;
				Thread.sleep(100);
				s.getOutputStream().write("Selected baseband 3\r\n".getBytes());
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
			}
		}).start();
		Chat chat = new Chat(new Connection("127.0.0.5", MAC3));
		try
		{
			// executeCommand must return the reply line with its \r\n, which arrives 100 ms after
			// the command.
			assertEquals("Selected baseband 3\r\n", chat.executeCommand("select 3"));
		}
		finally
		{
			chat.disconnect();
			server.close();
		}
	}

	@Test(timeout = 30000)
	public void setNameRetitlesTheTab() throws Exception
	{
		// The first dialog is cancelled and must send nothing; a second dialog is then used.
		cancelSendsNothing(open("jMenuSetName", SetNameDialog.class));
		type(open("jMenuSetName", SetNameDialog.class), "Lobby");
		// The name goes out in quotes.
		until(5, () -> box2.received.contains("setname \"Lobby\""));
		until(5, () -> NextGenView.BoxTabs.getTitleAt(NextGenView.BoxTabs.indexOfComponent(tab2)).equals("Lobby")
				&& tab2.getBox().getName().equals("Lobby"));
	}

	@Test(timeout = 30000)
	public void setPasswordUploadsTheXmlconfig() throws Exception
	{
		// xmlconfig is looked for in box2's FTP root.
		File xml = new File(ftp2, "xmlconfig");
		// After Cancel nothing is uploaded, so the file must not exist yet.
		click(open("MenuItem_username", UsernamePasswordDialog.class), "Cancel");
		assertFalse(xml.exists());
		// the second one replaces the first, logging in with the first one's password
		for (String user : new String[] { "op1", "op2" })
		{
			UsernamePasswordDialog d = open("MenuItem_username", UsernamePasswordDialog.class);
			List<JTextField> fields = fields(d);
			EventQueue.invokeAndWait(() -> {
				fields.get(0).setText(user);
				// The password contains &, < and >, which must arrive XML-escaped.
				fields.get(1).setText("p&w<9>");
			});
			click(d, "OK");
			// Polls the uploaded file for this user's value; a file that is missing or unreadable
			// counts as not there yet.
			until(10, () -> {
				try
				{
					return new String(Files.readAllBytes(xml.toPath())).contains("<value>" + user + "</value>");
				}
				catch (IOException ex)
				{
					return false;
				}
			});
		}
		String text = new String(Files.readAllBytes(xml.toPath()));
		// &, < and > must appear as &amp;, &lt; and &gt;.
		assertTrue(text, text.contains("<value>p&amp;w&lt;9&gt;</value>"));
		// Only xmlconfig may be left in ftp2, so the second upload replaced the first without
		// adding files.
		assertEquals(Arrays.asList("xmlconfig"), Arrays.asList(ftp2.list()));
	}

	@Test(timeout = 30000)
	public void setIPConfigReachesTheBoxAndItsReportComesBack() throws Exception
	{
		cancelSendsNothing(open("jMenuSetIP", SetIPConfig.class));
		SetIPConfig d = open("jMenuSetIP", SetIPConfig.class);
		List<JTextField> fields = fields(d);
		// Counts commands other than getstatus beforehand, to prove the malformed attempt sends
		// nothing.
		int before = commands(box2);
		EventQueue.invokeAndWait(() -> {
			// press is called directly because this code already runs on the event queue, where
			// click's invokeAndWait would throw an Error.
			press(d, "Fixed address");
			fields.get(0).setText("10.1.2.3");
			fields.get(1).setText("255.255.255.0");
			// Only three dot-separated parts, so the gateway is malformed.
			fields.get(2).setText("10.1.2");
		});
		click(d, "OK"); // a malformed address is refused
		assertTrue(d.isShowing());
		assertEquals(before, commands(box2));
		EventQueue.invokeAndWait(() -> fields.get(2).setText("10.1.2.1"));
		click(d, "OK");
		// The command carries the mode, address, mask and gateway in that order, which shows
		// fields 0, 1 and 2 are address, mask and gateway.
		until(5, () -> box2.received.contains("ipconfig FIXED 10.1.2.3 255.255.255.0 10.1.2.1"));
		JTable config = Gui.find(tab2.getConfigPanel(), JTable.class, null);
		// Both the chat's own IP configuration and the config table must show FIXED.
		until(5, () -> tab2.getBox().getChat().getIPConfig().equals("FIXED") && "FIXED".equals(value(config, "IP configuration")));
	}

	@Test(timeout = 30000)
	public void enablePremiumSendsTheKeyAndTheBoxRefusesIt() throws Exception
	{
		cancelSendsNothing(open("jMenuEnablePremium", EnablePremium.class));
		// OK is clicked with the key field as it stands; the command must begin with
		// enablepremium, and the console must show the refusal.
		click(open("jMenuEnablePremium", EnablePremium.class), "OK");
		until(5, () -> box2.received.stream().anyMatch(c -> c.startsWith("enablepremium ")));
		JTextArea console = Gui.find(tab2.getBox().getChat(), JTextArea.class, "Output");
		until(5, () -> console.getText().contains("Invalid premium key"));
	}

	@Test(timeout = 60000)
	public void aRefusedPasswordIsTriedFourTimesAndCancelGivesUp() throws Throwable
	{
		// Box3 expects s3cret. A Box with its own Chat and no tab lets setTelnetPass be called
		// directly.
		BoxStandIn box3 = standIn(IP3, "Box3", MAC3, "s3cret", tmp.newFolder());
		Box box = new Box(new Connection(IP3, MAC3));
		box.addChat(new Chat(box.getConnection()));
		try
		{
			// without popups the stored password is retried, and the fourth refusal leaves
			PassDialog.PrefTelnetPass.setValue(MAC3, "wrong");
			assertEquals(5, BoxFinder.setTelnetPass(box));
			assertEquals(4, box3.received.stream().filter(c -> c.equals("enable")).count());
			// After the last refusal the chat sends exit.
			until(2, () -> box3.received.contains("exit"));

			// a password not remembered is asked first; Cancel sends nothing, and it asks next time
			NextGenView.noPopup = false;
			PassDialog.PrefTelnetPass.setValue("remember", "false");
			int before = commands(box3);
			// setTelnetPass runs on a pool thread, so this thread stays free to find the
			// PassDialog and press Cancel while it waits.
			CompletableFuture<Integer> trys = CompletableFuture.supplyAsync(() -> BoxFinder.setTelnetPass(box));
			click(showing(PassDialog.class), "Cancel");
			assertEquals(5, (int) trys.get());
			// Cancel leaves remember at false, so the dialog asks again next time.
			assertEquals("false", PassDialog.PrefTelnetPass.getValue("remember", "true"));
			assertEquals(before, commands(box3));
		}
		finally
		{
			NextGenView.noPopup = true;
			PassDialog.PrefTelnetPass.setValue("remember", "true");
			box.getChat().disconnect();
			box3.close();
		}
	}

	/**
	 * Starts a BoxStandIn at ip with this name, MAC and telnet password; it replies from
	 * stubs/standin/replies.txt and serves FTP from ftp.
	 */
	public static BoxStandIn standIn(String ip, String name, String mac, String password, File ftp) throws Exception
	{
		BoxStandIn s = new BoxStandIn(InetAddress.getByName(ip), name, mac, password, "stubs/standin/replies.txt");
		s.start(ftp.getPath());
		return s;
	}

	/** Box > Connect To in batch mode, the box chosen by its name: its tab */
	public static BoxPanel connect(String ip, String name) throws Exception
	{
		// In batch mode the choice is made below, through setSelected and updateDisplay(0) on the
		// event queue.
		BoxFinder bf = new BoxFinder();
		bf.setBatchMode(true);
		assertTrue(bf.connectTo(InetAddress.getByName(ip)));
		// Takes the first box of getAllBoxes; its name comes from the box, so the name is polled
		// for.
		Box box = BoxFinder.getAllBoxes()[0];
		until(5, () -> box.getName().equals(name));
		EventQueue.invokeAndWait(() -> {
			bf.setSelected(name);
			bf.updateDisplay(0);
		});
		// Allows only 1 s for the tab to appear after updateDisplay.
		return panel(box, 1);
	}

	private static BoxPanel panel(Box box, int seconds) throws Exception
	{
		// A one-element array lets the lambda store what it finds; if several BoxPanels match, the
		// last one wins, compared with box by identity.
		BoxPanel[] p = new BoxPanel[1];
		until(seconds, () -> {
			for (Component c : NextGenView.BoxTabs.getComponents())
				if (c instanceof BoxPanel && ((BoxPanel) c).getBox() == box)
					p[0] = (BoxPanel) c;
			return p[0] != null;
		});
		return p[0];
	}

	/** Its close button, then the UDP client that the tab leaves running */
	public static void closeTab(BoxPanel tab) throws Exception
	{
		// Clicks the first JButton found in the tab's header component.
		EventQueue.invokeAndWait(() -> Gui.find(tab.getButtonTabComponent(), JButton.class, null).doClick());
		tab.getBox().getUDP().stop();
	}

	/** Box > Connect To with this address typed */
	private static IPAddressPanel connectTo(String address) throws Exception
	{
		Gui.clickLater(Gui.menuItem("jConnectTo"));
		IPAddressPanel d = showing(IPAddressPanel.class);
		type(d, address);
		return d;
	}

	/** The dialog of this Box menu item for the box 127.0.0.2 */
	private static <T extends Window> T open(String item, Class<T> type) throws Exception
	{
		// Selects tab2 first so the menu item works on box2.
		EventQueue.invokeAndWait(() -> NextGenView.BoxTabs.setSelectedComponent(tab2));
		Gui.clickLater(Gui.menuItem(item));
		return showing(type);
	}

	static <T extends Window> T showing(Class<T> type) throws Exception
	{
		// Rescans every window for up to 15 s and returns the last showing window of that type, in
		// getWindows order.
		Object[] w = new Object[1];
		until(15, () -> {
			for (Window x : Window.getWindows())
				if (type.isInstance(x) && x.isShowing())
					w[0] = x;
			return w[0] != null;
		});
		return type.cast(w[0]);
	}

	/** Types into the dialog's field, then OK */
	private static void type(Window d, String text) throws Exception
	{
		// The text goes into the first JTextField found in d.
		EventQueue.invokeAndWait(() -> Gui.find(d, JTextField.class, null).setText(text));
		click(d, "OK");
	}

	static void click(Container c, String text) throws Exception
	{
		// Fails, with the text as the message, when no button with that text exists.
		EventQueue.invokeAndWait(() -> assertTrue(text, press(c, text)));
	}

	/** Clicks the button with this text in c, on the event queue */
	private static boolean press(Container c, String text)
	{
		// Searches depth-first over c's children. The first AbstractButton whose text equals text
		// is clicked; this includes menu items, checkboxes and radio buttons. Returns false if
		// none matches.
		for (Component b : c.getComponents())
			if (b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()))
			{
				((AbstractButton) b).doClick();
				return true;
			}
			else if (b instanceof Container && press((Container) b, text))
				return true;
		return false;
	}

	private static List<JTextField> fields(Container c)
	{
		// Collects text fields depth-first in component order, so tests index them by position.
		List<JTextField> l = new ArrayList<JTextField>();
		for (Component f : c.getComponents())
			if (f instanceof JTextField)
				l.add((JTextField) f);
			else if (f instanceof Container)
				l.addAll(fields((Container) f));
		return l;
	}

	private static void cancelSendsNothing(Window d) throws Exception
	{
		// Waits 500 ms after Cancel for any command to arrive before comparing with the baseline.
		int before = commands(box2);
		click(d, "Cancel");
		Thread.sleep(500);
		assertFalse(d.isShowing());
		assertEquals(before, commands(box2));
	}

	/** The commands the box received, less the chat's status polls */
	static int commands(BoxStandIn s)
	{
		// Counts over a copy of received, leaving out getstatus, so a dialog that sent nothing
		// leaves the count unchanged while polling goes on.
		return (int) new ArrayList<String>(s.received).stream().filter(c -> !c.equals("getstatus")).count();
	}

	private static long chatThreads()
	{
		// Counts live threads in the whole JVM whose names start with Chat: .
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Chat: ")).count();
	}

	/** A command the box received, as typed or wrapped for the AVR */
	static boolean sent(BoxStandIn s, String command)
	{
		// For example, sent(s, "startp 0") is true for either startp 0 or AVR "startp 0".
		return s.received.contains(command) || s.received.contains("AVR \"" + command + "\"");
	}

	private static Object value(JTable t, String key)
	{
		// Matches column 0 with equals and returns column 1 of the first matching row, or null
		// when no row matches.
		for (int row = 0; row < t.getRowCount(); row++)
			if (t.getValueAt(row, 0).equals(key))
				return t.getValueAt(row, 1);
		return null;
	}

	/** Waits for the condition, checked on the event queue */
	static void until(int seconds, BooleanSupplier condition) throws Exception
	{
		boolean[] ok = new boolean[1];
		// Sleeps 100 ms before each check, so until(5, ...) makes at most about 50 checks. Each
		// check runs on the event queue through invokeAndWait, and a deadline passed without a
		// true result fails with timed out.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !ok[0] && System.currentTimeMillis() < end;)
		{
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
		}
		assertTrue("timed out", ok[0]);
	}
}
