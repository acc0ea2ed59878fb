/*
 * Runs the program in a second JVM whose entry point is this class's main, with args naming the
 * job, then checks what that JVM prints and what the BoxStandIns receive. run builds the java
 * command, optionally behind a prefix such as unshare, waits for that JVM and returns its merged
 * output. main starts the app, then either scans or connects each ip/name pair and clicks Exit.
 * The scan job prints lines beginning with listed, tabs and none, which the scan test matches.
 */
package com.velnevo.network;

import static com.velnevo.network.BoxJobsTest.click;
import static com.velnevo.network.BoxJobsTest.sent;
import static com.velnevo.network.BoxJobsTest.showing;
import static com.velnevo.network.BoxJobsTest.until;
import static org.junit.Assert.assertTrue;

import com.velnevo.AppFixture;
import com.velnevo.Gui;
import com.velnevo.chat.PassDialog;
import com.velnevo.network.equipment.EquipmentList;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.nextgen.OkDialog;

import java.awt.EventQueue;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BoxStandIn;

/**
 * Box > Scan Network and File > Exit, each run by the program in a JVM of its own (its main
 * below): the scan inside a network namespace made for it, never on this machine's network.
 */
public class ScanAndExitTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void scanNetworkListsTheBoxOfTheNamespaceThenTellsNoneFound() throws Exception
	{
		// the program runs only in a network namespace of its own, made with the network 10.99.0.0/24
		String namespace = "sysctl -qw net.ipv6.conf.all.disable_ipv6=1 net.ipv6.conf.default.disable_ipv6=1;"
				+ " ip link set lo up && ip link add d0 type veth peer name d1 && ip addr add 10.99.0.1/24 dev d0"
				+ " && ip addr add 10.99.0.2/24 dev d0 && ip link set d0 up && ip link set d1 up && exec \"$0\" \"$@\"";
		List<String> unshare = Arrays.asList("unshare", "-n", "sh", "-c", namespace);
		List<String> probe = new ArrayList<String>(unshare);
		// A trial run with true only checks that the namespace can be made; when it cannot, Assume
		// skips the test instead of failing it.
		probe.add("true");
		boolean made;
		try
		{
			made = new ProcessBuilder(probe).start().waitFor() == 0;
		}
		catch (java.io.IOException ex)
		{
			made = false;
		}
		Assume.assumeTrue("needs root, unshare and ip for a network namespace", made);
		String out = run(unshare, "scan");
		// Both addresses must be listed, one tab must have opened after the first Cancel, and the
		// rescan must find nothing.
		assertTrue(out, out.contains("listed 10.99.0.1\n") && out.contains("listed 10.99.0.2\n"));
		assertTrue(out, out.contains("tabs 1\n"));
		assertTrue(out, out.contains("none: No Executive HD System found"));
	}

	@Test(timeout = 120000)
	public void exitClosesTheChatOfEveryBox() throws Exception
	{
		BoxStandIn a = BoxJobsTest.standIn(BoxJobsTest.IP2, "ExitA", "00:20:4A:00:0E:02", BoxJobsTest.DEFAULT, tmp.newFolder());
		BoxStandIn b = BoxJobsTest.standIn(BoxJobsTest.IP3, "ExitB", "00:20:4A:00:0E:03", BoxJobsTest.DEFAULT, tmp.newFolder());
		try
		{
			// With no prefix the second JVM runs on this machine; it connects ExitA at IP2 and
			// ExitB at IP3, then clicks Exit.
			run(Collections.emptyList(), "exit", BoxJobsTest.IP2, "ExitA", BoxJobsTest.IP3, "ExitB");
			// Exit must close each box's chat the way closing a tab does: startp 0, disable, and
			// udp with some port and 0.
			for (BoxStandIn s : Arrays.asList(a, b))
				until(5, () -> sent(s, "startp 0") && s.received.contains("disable")
						&& s.received.stream().anyMatch(c -> c.matches("udp \\d+ 0")));
		}
		finally
		{
			a.close();
			b.close();
		}
	}

	/** Runs main below in a new JVM, started by the command before, which must end with status 0: its output */
	private static String run(List<String> before, String... args) throws Exception
	{
		// Uses the same java, classpath, user.home and preferences root as this JVM; the root
		// falls back to user.home when its property is unset.
		List<String> cmd = new ArrayList<String>(before);
		cmd.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + System.getProperty("user.home"),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot", System.getProperty("user.home")),
				ScanAndExitTest.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = tmp.newFile();
		// Output and errors go together into a temporary file, which is read back after the JVM
		// ends.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		// After 100 s the JVM is killed, and the assertion below fails because it requires an
		// ended JVM with status 0.
		if (!p.waitFor(100, TimeUnit.SECONDS))
			p.destroyForcibly();
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, !p.isAlive() && p.exitValue() == 0);
		return text;
	}

	/** The program sends System.out to its log */
	private static final PrintStream out = System.out;

	public static void main(String[] args)
	{
		try
		{
			AppFixture.start();
			// args[0] names the job: scan, or anything else for exit, followed by ip and name
			// pairs that i steps through two at a time from index 1.
			if (args[0].equals("scan"))
				scan();
			else
			{
				NextGenView.noPopup = true;
				for (int i = 1; i < args.length; i += 2)
					BoxJobsTest.connect(args[i], args[i + 1]);
				EventQueue.invokeAndWait(() -> Gui.menuItem("exitMenuItem").doClick());
			}
		}
		catch (Throwable ex)
		{
			// Printed to the saved stream so the failure appears in the output that run returns.
			ex.printStackTrace(out);
		}
		// Reached after the exit job's click or on any failure, with status 1. The exit test
		// therefore passes only if Exit has already ended the JVM with 0, while scan ends it
		// itself with 0.
		System.exit(1);
	}

	/** Box > Scan Network, with two boxes then without them */
	private static void scan() throws Exception
	{
		// Refuses to run unless every interface is lo, d0 or d1, so the scan sees only the
		// namespace's network.
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
			if (!n.getName().matches("lo|d0|d1"))
				throw new IllegalStateException("not in the test's network namespace: " + n);
		BoxStandIn box = new BoxStandIn(InetAddress.getByName("10.99.0.1"), "NsBox", "00:20:4A:00:0E:63",
				BoxJobsTest.DEFAULT, "stubs/standin/replies.txt");
		box.start(Files.createTempDirectory("ftp").toString());
		BoxStandIn box2 = new BoxStandIn(InetAddress.getByName("10.99.0.2"), "NsBox2", "00:20:4A:00:0E:64",
				BoxJobsTest.DEFAULT, "stubs/standin/replies.txt");
		box2.start(Files.createTempDirectory("ftp").toString());
		// With remember false, each chosen box asks for its password.
		PassDialog.PrefTelnetPass.setValue("remember", "false");
		AbstractButton scan = Gui.menuItem("jMenuScanNetwork");
		Gui.clickLater(scan);
		EquipmentList list = showing(EquipmentList.class);
		JTable table = Gui.find(list, JTable.class, "jTable1");
		// Column 2 of each row is printed after listed; the test looks for both addresses there.
		for (int row = 0; row < table.getRowCount(); row++)
			out.println("listed " + table.getValueAt(row, 2));
		// both chosen: Cancel on the first one's password, the second one still asks for its own
		EventQueue.invokeAndWait(() -> {
			Gui.find(list, JCheckBox.class, "SelectAll").doClick();
			Gui.find(list, JButton.class, "okButton").doClick();
		});
		click(showing(PassDialog.class), "Cancel");
		PassDialog pass = showing(PassDialog.class);
		EventQueue.invokeAndWait(() -> Gui.find(pass, JTextField.class, null).setText(BoxJobsTest.DEFAULT));
		click(pass, "OK");
		// Only the second box gets its password, so one tab is expected.
		until(10, () -> NextGenView.BoxTabs.getTabCount() == 1);
		out.println("tabs " + NextGenView.BoxTabs.getTabCount());
		box.close();
		box2.close();
		// Waits for the scan item to be enabled again before the second scan, which runs with both
		// boxes closed.
		until(10, scan::isEnabled);
		Gui.clickLater(scan);
		OkDialog none = showing(OkDialog.class);
		// The text of the dialog is printed after none: .
		out.println("none: " + Gui.find(none, JTextComponent.class, null).getText());
		click(none, "OK");
		// Status 0 is what run requires.
		System.exit(0);
	}
}
