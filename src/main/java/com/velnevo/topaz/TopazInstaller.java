/*
 * Presents a Swing window that installs a firmware bundle on a base unit and its two mic channels
 * through a Topaz connection and its TopazPanel. The constructor loads the first bundle known to a
 * FirmwareManager and registers for status events, and onStatusChanged then fills the base and mic
 * version labels from VersionStatus and MicStatus events. Connecting, showing versions and
 * updating each run on daemon worker threads. These threads poll the panel's ready and link flags
 * with sleeps, send text commands and parse the panel's Output text. The updated flags and the fb
 * and fb_version fields are shared between these threads, and startUpdate clears updated before
 * each run.
 */
package com.velnevo.topaz;

import com.velnevo.config.Param;
import com.velnevo.encryption.DesCipher;
import com.velnevo.events.BaseEvent;
import com.velnevo.events.MicStatus;
import com.velnevo.events.StatusEvent;
import com.velnevo.events.StatusListener;
import com.velnevo.events.VersionStatus;
import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.firmware.Version;
import com.velnevo.nextgen.FirmwareManager;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.nextgen.PrefValue;
import com.velnevo.opal.tools.BasebandMemoryReader;
import com.velnevo.thread.Util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ActionMap;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.apache.log4j.Logger;
import org.jdesktop.application.ResourceMap;

/**
 * Registered as a status listener for as long as the window is open; both windowClosing and
 * exitInstaller remove it again.
 */
public class TopazInstaller extends javax.swing.JFrame implements StatusListener
{
	// create a class to spawn a thread and connect, this allows connect to be called from the event dispatch thread
	private class ConnectorThread extends Thread implements Runnable
	{

		public ConnectorThread()
		{
			setDaemon(true);
			setName("Connector thread");
		}

		public void run()
		{
			connect();
		}
	}

	/**
	 * Returns at once; connect's sleeps and polls run on the new thread, so calling this from the
	 * event dispatch thread does not freeze the window.
	 */
	public void startConnect()
	{
		ConnectorThread ct = new ConnectorThread();
		ct.start();

	}

	static Logger theLogger = Logger.getLogger(TopazPanel.class);


	/**
	 * Needs both the Topaz and the panel to be non-null: it disables the panel's firmware button,
	 * reads link state from the panel and registers with the Topaz event factory. The button stays
	 * disabled until the window is closed or exitInstaller runs.
	 */
	public TopazInstaller(Topaz t, TopazPanel tp)
	{

		initComponents();
		this.addWindowListener(new java.awt.event.WindowListener()
		{

			public void windowOpened(WindowEvent e)
			{

			}

			// Undoes the constructor's listener registration and button disable when the user
			// closes the window.
			public void windowClosing(WindowEvent e)
			{
				topaz.getEventFactory().removeStatusListener(TopazInstaller.this);
				topazP.jButtonFirmware.setEnabled(true);
			}

			public void windowClosed(WindowEvent e)
			{


			}

			public void windowIconified(WindowEvent e)
			{


			}

			public void windowDeiconified(WindowEvent e)
			{

			}

			public void windowActivated(WindowEvent e)
			{


			}

			public void windowDeactivated(WindowEvent e)
			{


			}
		});

		// Stops the panel from opening a second installer while this one is open.
		tp.jButtonFirmware.setEnabled(false);


		jCheckBoxForceUpgrade.setVisible(false);
		// Replaces the EXIT_ON_CLOSE set in initComponents, so closing the installer only disposes
		// this frame.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		topaz = t;
		topazP = tp;
		debugPanel.setVisible(false);
		setResizable(false);

		debugBox.setVisible(false);
		logger.setVisible(false);
		clearBox.setVisible(false);
		// The debug panel is taken out of the content pane and the packed height is halved to drop
		// its area; for example, a packed height of 520 becomes 260.
		remove(debugPanel);
		Dimension xy = getSize();
		xy.height /= 2;
		setSize(xy);
		setResizable(false);

		setLocationRelativeTo(null);
		ResourceMap resourceMap = NextGenApp.getInstance(NextGenApp.class).getContext().getResourceMap(NextGenView.class);
		Image logo = resourceMap.getImageIcon("Frame.icon").getImage();
		setIconImage(logo);


		theFirmwareManager = new FirmwareManager();
		idBase.setText("");
		idMic1.setText("");
		idMic2.setText("");
		statBase.setText("");
		statMic1.setText("");
		statMic2.setText("");
		statusMsg.setText("");
		progBar.setVisible(false);
		// Builds the static cipher that each bundle receives through setCipher, here and in
		// chooseFW.
		theCipher = new DesCipher("BUNDLE_CIPHER_KEY_PLACEHOLDER");
		// Preselects the manager's first bundle and derives fb_version from its name. With no
		// bundles, the folder field says so and fb stays null.
		if (theFirmwareManager.getNumber() > 0)
		{
			fb = theFirmwareManager.getAt(0);
			fb_version = new Version(fb.getName());
			FirmwareFolder.setText(fb.getName());
			fb.setCipher(theCipher);
		}
		else
		{
			FirmwareFolder.setText("No Bundle Chosen...");
			startBut.setEnabled(false);
		}
		showInfo.setEnabled(false);
		// Start and Show Info stay off whichever branch ran above, until connect finishes or
		// chooseFW loads a bundle.
		startBut.setEnabled(false);
		debugBox.setEditable(false);

		// Indexed by the displayed mic number minus one, so statMic[0] is statMic1.
		statMic = new JLabel[2];
		statMic[0] = statMic1;
		statMic[1] = statMic2;
		// disable the mic box if no link
		updateMicBox.setEnabled(tp.isLinked(1) || tp.isLinked(2));
		// Selected by default whenever either mic was linked at open; onStatusChanged can still
		// enable and select it later when a mic reports its version.
		updateMicBox.setSelected(tp.isLinked(1) || tp.isLinked(2));
		topaz.getEventFactory().addStatusListener(this);
	}

	/**
	 * Only base versions from a system named topaz are shown and marked handled; other
	 * VersionStatus events are left untouched. Every MicStatus is marked handled, but only type 5
	 * changes a label.
	 */
	public void onStatusChanged(StatusEvent status)
	{
		BaseEvent be = status.getBaseEvent();
		if (be instanceof VersionStatus)
		{
			VersionStatus vs = (VersionStatus)be;
			if (vs.getSystem().equalsIgnoreCase("topaz"))
			{
				message(statBase, vs.toShortString(), Color.BLACK);
				vs.setHandled();
			}
		}
		else if (be instanceof MicStatus)
		{
			MicStatus ms = (MicStatus)be;
			// event type 5 carries the mic version
			if (ms.getEventType() == 5)
			{
				// Channel 1 goes to statMic1 and any other channel to statMic2. A reported mic
				// version also enables and selects the mic checkbox, even when no link was seen at
				// open.
				int channel = ms.getChannel();
				if (channel == 1)
				{
					message(statMic1, ms.getVersion(), Color.BLACK);
				}
				else
				{
					message(statMic2, ms.getVersion(), Color.BLACK);
				}
				updateMicBox.setEnabled(true);
				updateMicBox.setSelected(true);
			}
			ms.setHandled();
		}
	}

	// wait for the topaz to report it is ready

	private boolean waitTopaz(long maxtime)
	{
		// Escalates through three stages, each polling topazP.ready every 500 ms: first wait up to
		// maxtime, then reconnect and wait 10 s, then reboot and wait 40 s. With maxtime 30000 an
		// unresponsive base costs about 80 s before false is returned; true comes back as soon as
		// ready is seen at any stage.
		long end = System.currentTimeMillis() + maxtime;
		while (System.currentTimeMillis() < end && !topazP.ready)
		{
			Util.Sleep(500);
		}
		// try reconnecting the base
		if (!topazP.ready)
		{
			message(statusMsg, "Reconnecting Base...", Color.BLACK);
			// Reconnects the panel to the same Topaz this window holds.
			topazP.connectStationToPanel(topaz);
			end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end && !topazP.ready)
			{
				Util.Sleep(500);
			}
			// reboot the base
			if (!topazP.ready)
			{
				message(statusMsg, "Rebooting Base...", Color.BLACK);
				topazP.reboot();
				end = System.currentTimeMillis() + 40000;
				while (System.currentTimeMillis() < end && !topazP.ready)
				{
					Util.Sleep(500);
				}
				if (!topazP.ready)
				{
					return false;
				}
			}
		}
		return true;
	}

	// connect to the topaz and read versions and IDs

	private void connect()
	{
		// With a Topaz, this waits for the base, then requests versions, then reads DECT IDs,
		// showing each step in statusMsg. Every exit path re-enables Cancel, and the Topaz paths
		// also restore the cursor and hide the progress bar.
		if (topaz != null)
		{
			// Hands this window to the Topaz before any waiting or commands.
			topaz.connectInstaller(this);
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			progBar.setVisible(true);
			progBar.setIndeterminate(true);
			message(statusMsg, "HD Initializing...", Color.BLACK);
			Util.Sleep(500);
			if (!waitTopaz(30000))
			{
				message(statBase, "Non-Responsive", Color.RED);
				message(statusMsg, "Base ERROR", Color.BLACK);
				// Start is re-enabled even after a failed wait, so the user can still attempt an
				// update.
				startBut.setEnabled(true);
				progBar.setVisible(false);
				cancelBut.setEnabled(true);
				showInfo.setEnabled(true);
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return;
			}
			message(statusMsg, "Checking Versions...", Color.BLACK);
			// getVersions only sends the queries; the replies come back later as status events
			// that fill the labels.
			if (!getVersions())
			{
				startBut.setEnabled(true);
				progBar.setVisible(false);
				cancelBut.setEnabled(true);
				showInfo.setEnabled(true);
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return;
			}
			message(statusMsg, "Checking Dect IDs...", Color.BLACK);
			// getDectIds clears Output itself, so version replies already printed there are not
			// part of the text it parses.
			getDectIds();
			message(statusMsg, "HD Ready", Color.BLACK);
			startBut.setEnabled(true);
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			progBar.setVisible(false);
			cancelBut.setEnabled(true);
			showInfo.setEnabled(true);
		}
		else
		{
			cancelBut.setEnabled(true);
			message(statusMsg, "Base not Found: Check Connections", Color.RED);
		}
	}

	/**
	 * Locks every control for the length of doUpdates and restores them afterwards. The mic box is
	 * re-enabled only if it was enabled before the run.
	 */
	private class UpdateThread extends Thread
	{
		public void run()
		{
			// save current enable state before disabling
			boolean micEnabled = updateMicBox.isEnabled();
			startBut.setEnabled(false);
			cancelBut.setEnabled(false);
			showInfo.setEnabled(false);
			updateBaseBox.setEnabled(false);
			updateMicBox.setEnabled(false);
			progBar.setVisible(true);
			progBar.setIndeterminate(true);
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			if (doUpdates())
			{
				// On failure doUpdates has already written its own red message, so only success is
				// reported here.
				message(statusMsg, "Update Complete", DARK_GREEN);
			}
			cancelBut.setEnabled(true);
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			progBar.setVisible(false);
			startBut.setEnabled(true);
			showInfo.setEnabled(true);
			updateBaseBox.setEnabled(true);
			if (micEnabled)
			{
				updateMicBox.setEnabled(true);
			}

		}
	}

	/**
	 * Per-mic completion flags indexed by the channel passed to updateMic minus one, not by the
	 * displayed number. updateMic sets them, the retry loop in doUpdates reads them and
	 * startUpdate clears them.
	 */
	private boolean updated[] = {false, false};

	private void updateMic(int channel)
	{
		/*
		 * Skip the mic if it already reports the bundle version (unless forced),
		 * otherwise program it and write the version info with ota commands.
		 */
		int topazChannel = (channel == 1) ? 2 : 1;
		// Channel and displayed number are swapped: updateMic(1) reports itself as Mic 2 and
		// writes statMic[1], while updated, programMic and the ota commands use channel 1 itself.
		theLogger.debug("Updating mic " + channel);
		// Compares the panel's stored version for this channel with fb_version's string form,
		// ignoring case. For example, 3.1.0 matches 3.1.0, and the force box bypasses the check.
		if (!jCheckBoxForceUpgrade.isSelected() && topazP.getVersion(channel).equalsIgnoreCase(fb_version.toString()))
		{
			message(statusMsg, "Mic " + topazChannel + " is up to date", Color.BLACK);
			theLogger.debug("Mic already up to date " + channel);

			updated[channel - 1] = true;
			return;
		}
		message(statusMsg, "Updating Mic " + topazChannel + "...", Color.BLACK);
		message(statMic[topazChannel - 1], "Updating", Color.BLACK);

		// programMic takes a zero-based index, hence channel - 1. On failure updated stays false,
		// so doUpdates tries this mic again on a later pass.
		if (!topaz.programMic(fb, channel - 1))
		{
			message(statMic[topazChannel - 1], "Update ERROR", Color.RED);
			return;
		}
		message(statMic[topazChannel - 1], "Updated", Color.BLACK);
		// wait for the mic to link again, as long as connect first waits for the base
		long end = System.currentTimeMillis() + 30000;
		// Polls once a second for up to 30 s. A mic that never relinks is marked as an error and
		// left for the next retry pass.
		while (System.currentTimeMillis() < end && !topazP.isLinked(channel))
		{
			Util.Sleep(1000);
		}
		if (!topazP.isLinked(channel))
		{
			message(statMic[topazChannel - 1], "Update ERROR", Color.RED);
			return;
		}
		// Lines from the bundle's script file are each sent as an ota command for this channel,
		// one second apart, before the version is written.
		fb.readScript("miccmd.txt");
		message(statusMsg, "Writing Mic version info", Color.BLACK);
		if (fb.hasScript())
		{
			for (String s : fb.getScript())
			{
				Util.Sleep(1000);
				topaz.sendCommand("ota " + channel + " " + s);
			}
		}
		// Writes the bundle version into the mic, then asks for its status so the panel can pick
		// up the new version.
		topaz.sendCommand("ota " + channel + " version " + fb_version.toString());
		topaz.sendCommand("ota " + channel + " status");
		Util.Sleep(5000);
		// Confirms the version over up to 10 checks two seconds apart after a 5 s pause, about 25
		// s in all. If it never matches, updated stays false and the outer loop retries this mic.
		int n = 0;
		while (n++ < 10)
		{
			if (topazP.getVersion(channel).equalsIgnoreCase(fb_version.toString()))
			{
				updated[channel - 1] = true;
				return;
			}
			Util.Sleep(2000);
		}
	}

	/**
	 * Returns false with a red status for a null bundle, nothing selected, a failed base upgrade
	 * or any Throwable. Otherwise it returns true, even when some mic never confirmed within the
	 * retry passes.
	 */
	private boolean doUpdates()
	{
		try
		{
			if (fb == null)
			{
				message(statusMsg, "Update Error: Bad or Null FW Package", Color.RED);
				return false;
			}
			statusMsg.setForeground(Color.BLACK);
			if (updateBaseBox.isSelected() == false && updateMicBox.isSelected() == false)
			{
				message(statusMsg, "No Items to Update", Color.RED);
				return false;
			}
			if (updateBaseBox.isSelected())
			{
				message(statusMsg, "Updating Base Firmware...", Color.BLACK);
				// The current base version is parsed from the statBase label, which
				// onStatusChanged fills from version events, so versions must have been read
				// before Start is pressed.
				Version oldv = new Version(statBase.getText());
				Version withcp = new Version("2.6.0");
				// upgrading from old, get the register settings
				if (!oldv.greaterThan(withcp))
				{
					// Runs for a base at or below 2.6.0, for example 2.5.9 or 2.6.0 itself. It
					// dumps NVRAM at 0xa0, waits 1.5 s, parses registers 8 to 13 from whatever
					// text the panel's Output holds by then, and logs them in hex.
					int reg8 = 0, reg9 = 0, reg10 = 0, reg11 = 0, reg12 = 0, reg13 = 0;
					topaz.sendCommand("show_nvram 0xa0");
					Util.Sleep(1500);
					BasebandMemoryReader bmp = new BasebandMemoryReader(topazP.Output.getText(), 2);
					reg8 = bmp.getRaw(0xa0, 8);
					reg9 = bmp.getRaw(0xa0, 9);
					reg10 = bmp.getRaw(0xa0, 10);
					reg11 = bmp.getRaw(0xa0, 11);
					reg12 = bmp.getRaw(0xa0, 12);
					reg13 = bmp.getRaw(0xa0, 13);
					theLogger.debug(String.format("a8:%x, a9:%x, aa:%x, ab:%x, ac:%x, ad:%x", reg8, reg9, reg10, reg11, reg12, reg13));
					// If bit 1 of register 8 is set, 0x1e is written to 0xad and register 8 is
					// written back with that bit cleared, formatted in decimal: 0x03 becomes "we
					// 0xa8 1". Otherwise 0xad is written as 0.
					if ((reg8 & 2) != 0)
					{
						topaz.sendCommand("we 0xad 0x1e");
						reg8 &= ~2;
						
						topaz.sendCommand(String.format("we 0xa8 %d", reg8));
					}
					else
					{
						topaz.sendCommand("we 0xad 0");
					}

					// Written on every upgrade from such a base, whichever branch above ran.
					topaz.sendCommand("we 0xa9 0x14 0x14");
				}
				// The base is reflashed only when forced or when its label text differs from the
				// bundle version; a matching base goes straight on to the mics.
				if (jCheckBoxForceUpgrade.isSelected() || !statBase.getText().equalsIgnoreCase(fb_version.toString()))
				{
					message(statBase, "Updating", Color.BLACK);
					if (!topazP.upgradeFirmwareBsh(fb))
					{
						message(statBase, "ERROR", Color.RED);
						message(statusMsg, "Update Error or Bad FW Package", Color.RED);
						return false;
					}

					// Both mics are marked unlinked after reflashing, so the mic loop waits for
					// fresh link reports before programming them.
					topazP.setUnlinked(1);
					topazP.setUnlinked(2);
					message(statusMsg, "Base Rebooting...", Color.BLACK);
					Util.Sleep(500);
					message(statusMsg, "Writing Base Version", Color.BLACK);

					// Stores the bundle version in the base, sent through the panel rather than
					// through the Topaz directly.
					topazP.sendCommand("version " + fb_version.toString());
					message(statBase, "Complete", DARK_GREEN);
				}
			}
			if (updateMicBox.isSelected())
			{
				message(statusMsg, "Updating Mic Firmware...", Color.BLACK);
				topazP.Output.setText("");
				// try to update the mics up to 20 times, then give up
				for (int retry = 20; retry > 0; --retry)
				{

					// Each pass tries mic channel 2 and then channel 1, each only when it is
					// linked and not yet done, then sleeps 5 s. Twenty idle passes take at least
					// 100 s, and Done is shown whether or not both mics finished.
					if (updated[0] && updated[1])
					{
						break;
					}
					if (topazP.isLinked(2) && !updated[1])
					{
						updateMic(2);
					}
					else
					{
						message(statusMsg, "Waiting for Mic to relink", Color.BLACK);
					}
					if (topazP.isLinked(1) && !updated[0])
					{
						updateMic(1);
					}
					else
					{
						message(statusMsg, "Waiting for Mic to relink", Color.BLACK);
					}
					Util.Sleep(5000);
				}
				message(statusMsg, "Done", Color.BLACK);

			}
		}
		catch (Throwable ex)
		{
			// Catching Throwable lets any runtime error end doUpdates through a normal return, so
			// UpdateThread still restores the controls.
			theLogger.error("Exception during upgrade ", ex);
			message(statusMsg, "Update Error", Color.RED);
			return false;
		}
		return true;
	}


	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents()
	{

		// Form-editor code that builds the window; the component fields exist only after this
		// runs, so the constructor must call it first.
		idMic1 = new javax.swing.JLabel();
		updateMicBox = new javax.swing.JCheckBox();
		startBut = new javax.swing.JButton();
		cancelBut = new javax.swing.JButton();
		progBar = new javax.swing.JProgressBar();
		statusMsg = new javax.swing.JLabel();
		idMic2 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		idBase = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		jLabel1 = new javax.swing.JLabel();
		updateBaseBox = new javax.swing.JCheckBox();
		statMic1 = new javax.swing.JLabel();
		statBase = new javax.swing.JLabel();
		showInfo = new javax.swing.JButton();
		statMic2 = new javax.swing.JLabel();
		jLabel5 = new javax.swing.JLabel();
		jSeparator1 = new javax.swing.JSeparator();
		jLabel6 = new javax.swing.JLabel();
		FirmwareFolder = new javax.swing.JTextField();
		chooseBut = new javax.swing.JButton();
		clearBox = new javax.swing.JButton();
		debugPanel = new javax.swing.JPanel();
		jScrollPane1 = new javax.swing.JScrollPane();
		debugBox = new javax.swing.JTextArea();
		jScrollPane2 = new javax.swing.JScrollPane();
		logger = new javax.swing.JTextArea();
		jCheckBoxForceUpgrade = new javax.swing.JCheckBox();

		// Later replaced by DISPOSE_ON_CLOSE in the constructor.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.velnevo.nextgen.NextGenApp.class).getContext().getResourceMap(TopazInstaller.class);
		setTitle(resourceMap.getString("Form.title")); // NOI18N
		setName("Form"); // NOI18N

		idMic1.setFont(resourceMap.getFont("idBase.font")); // NOI18N
		idMic1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		idMic1.setText(resourceMap.getString("idMic1.text")); // NOI18N
		idMic1.setName("idMic1"); // NOI18N

		updateMicBox.setText(resourceMap.getString("updateMicBox.text")); // NOI18N
		updateMicBox.setEnabled(false);
		updateMicBox.setName("updateMicBox"); // NOI18N

		// Binds buttons to the @Action methods of this class by name: startUpdate, exitInstaller,
		// showVersions, chooseFW, clearOutput and updateBaseOpt.
		ActionMap actionMap = org.jdesktop.application.Application.getInstance(com.velnevo.nextgen.NextGenApp.class).getContext().getActionMap(TopazInstaller.class, this);
		startBut.setAction(actionMap.get("startUpdate")); // NOI18N
		startBut.setText(resourceMap.getString("startBut.text")); // NOI18N
		startBut.setName("startBut"); // NOI18N

		cancelBut.setAction(actionMap.get("exitInstaller")); // NOI18N
		cancelBut.setText(resourceMap.getString("cancelBut.text")); // NOI18N
		cancelBut.setName("cancelBut"); // NOI18N

		progBar.setName("progBar"); // NOI18N

		statusMsg.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		statusMsg.setText(resourceMap.getString("statusMsg.text")); // NOI18N
		statusMsg.setName("statusMsg"); // NOI18N

		idMic2.setFont(resourceMap.getFont("idBase.font")); // NOI18N
		idMic2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		idMic2.setText(resourceMap.getString("idMic2.text")); // NOI18N
		idMic2.setName("idMic2"); // NOI18N

		jLabel2.setForeground(resourceMap.getColor("jLabel2.foreground")); // NOI18N
		jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
		jLabel2.setName("jLabel2"); // NOI18N

		jLabel3.setForeground(resourceMap.getColor("jLabel3.foreground")); // NOI18N
		jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
		jLabel3.setName("jLabel3"); // NOI18N

		idBase.setFont(resourceMap.getFont("idBase.font")); // NOI18N
		idBase.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		idBase.setText(resourceMap.getString("idBase.text")); // NOI18N
		idBase.setName("idBase"); // NOI18N

		jLabel4.setForeground(resourceMap.getColor("jLabel4.foreground")); // NOI18N
		jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
		jLabel4.setName("jLabel4"); // NOI18N

		jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
		jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
		jLabel1.setName("jLabel1"); // NOI18N

		updateBaseBox.setAction(actionMap.get("updateBaseOpt")); // NOI18N
		// The base is selected for update by default, while the mic box starts disabled until a
		// link or mic version is seen.
		updateBaseBox.setSelected(true);
		updateBaseBox.setText(resourceMap.getString("updateBaseBox.text")); // NOI18N
		updateBaseBox.setName("updateBaseBox"); // NOI18N

		statMic1.setFont(resourceMap.getFont("statMic1.font")); // NOI18N
		statMic1.setForeground(resourceMap.getColor("statMic1.foreground")); // NOI18N
		statMic1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		statMic1.setText(resourceMap.getString("statMic1.text")); // NOI18N
		statMic1.setName("statMic1"); // NOI18N

		statBase.setFont(resourceMap.getFont("statBase.font")); // NOI18N
		statBase.setForeground(resourceMap.getColor("statBase.foreground")); // NOI18N
		statBase.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		statBase.setText(resourceMap.getString("statBase.text")); // NOI18N
		statBase.setName("statBase"); // NOI18N

		showInfo.setAction(actionMap.get("showVersions")); // NOI18N
		showInfo.setText(resourceMap.getString("showInfo.text")); // NOI18N
		showInfo.setName("showInfo"); // NOI18N

		statMic2.setFont(resourceMap.getFont("idBase.font")); // NOI18N
		statMic2.setForeground(resourceMap.getColor("statMic2.foreground")); // NOI18N
		statMic2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		statMic2.setText(resourceMap.getString("statMic2.text")); // NOI18N
		statMic2.setName("statMic2"); // NOI18N

		jLabel5.setForeground(resourceMap.getColor("jLabel5.foreground")); // NOI18N
		jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
		jLabel5.setName("jLabel5"); // NOI18N

		jSeparator1.setName("jSeparator1"); // NOI18N

		jLabel6.setForeground(resourceMap.getColor("jLabel6.foreground")); // NOI18N
		jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
		jLabel6.setName("jLabel6"); // NOI18N

		FirmwareFolder.setEditable(false);
		FirmwareFolder.setName("FirmwareFolder"); // NOI18N

		chooseBut.setAction(actionMap.get("chooseFW")); // NOI18N
		chooseBut.setText(resourceMap.getString("chooseBut.text")); // NOI18N
		chooseBut.setName("chooseBut"); // NOI18N

		clearBox.setAction(actionMap.get("clearOutput")); // NOI18N
		clearBox.setText(resourceMap.getString("clearBox.text")); // NOI18N
		clearBox.setName("clearBox"); // NOI18N

		debugPanel.setName("debugPanel"); // NOI18N

		jScrollPane1.setName("jScrollPane1"); // NOI18N

		debugBox.setColumns(20);
		debugBox.setLineWrap(true);
		debugBox.setRows(5);
		debugBox.setName("debugBox"); // NOI18N
		jScrollPane1.setViewportView(debugBox);

		jScrollPane2.setName("jScrollPane2"); // NOI18N

		logger.setColumns(20);
		logger.setEditable(false);
		logger.setLineWrap(true);
		logger.setRows(5);
		logger.setName("logger"); // NOI18N
		jScrollPane2.setViewportView(logger);

		javax.swing.GroupLayout debugPanelLayout = new javax.swing.GroupLayout(debugPanel);
		debugPanel.setLayout(debugPanelLayout);
		debugPanelLayout.setHorizontalGroup(
			debugPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(debugPanelLayout.createSequentialGroup()
			.addContainerGap()
			.addGroup(debugPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
			.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE))
			.addContainerGap())
		);
		debugPanelLayout.setVerticalGroup(
			debugPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(debugPanelLayout.createSequentialGroup()
			.addContainerGap()
			.addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 143, javax.swing.GroupLayout.PREFERRED_SIZE)
			.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
			.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 96, Short.MAX_VALUE)
			.addContainerGap())
		);

		jCheckBoxForceUpgrade.setText(resourceMap.getString("jCheckBoxForceUpgrade.text")); // NOI18N
		jCheckBoxForceUpgrade.setName("jCheckBoxForceUpgrade"); // NOI18N

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
			.addContainerGap()
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
			.addComponent(debugPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addContainerGap())
			.addGroup(layout.createSequentialGroup()
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
			.addComponent(updateBaseBox)
			.addGap(194, 194, 194))
			.addGroup(layout.createSequentialGroup()
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jLabel1)
			.addComponent(jCheckBoxForceUpgrade)
			.addComponent(updateMicBox))
			.addGap(69, 69, 69)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jLabel3)
			.addComponent(jLabel2)
			.addComponent(jLabel4))
			.addGap(18, 18, 18)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(statMic2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
			.addComponent(statMic1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
			.addComponent(statBase, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE))))
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
			.addComponent(jLabel5)
			.addGap(20, 20, 20)))
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
			.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
			.addComponent(idMic2, javax.swing.GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE)
			.addComponent(idMic1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(idBase, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
			.addComponent(showInfo, javax.swing.GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)))
			.addGroup(layout.createSequentialGroup()
			.addGap(54, 54, 54)
			.addComponent(jLabel6)))
			.addContainerGap())
			.addGroup(layout.createSequentialGroup()
			.addComponent(statusMsg, javax.swing.GroupLayout.DEFAULT_SIZE, 205, Short.MAX_VALUE)
			.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
			.addComponent(clearBox)
			.addGap(118, 118, 118)
			.addComponent(progBar, javax.swing.GroupLayout.PREFERRED_SIZE, 56, javax.swing.GroupLayout.PREFERRED_SIZE)
			.addContainerGap())
			.addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
			.addGroup(layout.createSequentialGroup()
			.addComponent(FirmwareFolder, javax.swing.GroupLayout.DEFAULT_SIZE, 341, Short.MAX_VALUE)
			.addGap(18, 18, 18)
			.addComponent(chooseBut)
			.addContainerGap())
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
			.addComponent(startBut)
			.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 290, Short.MAX_VALUE)
			.addComponent(cancelBut)
			.addContainerGap())))
		);

		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
			.addContainerGap()
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
			.addComponent(jLabel1)
			.addComponent(showInfo))
			.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
			.addComponent(jLabel5)
			.addComponent(jLabel6))
			.addGap(7, 7, 7)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
			.addComponent(statBase)
			.addComponent(jLabel4)
			.addComponent(updateBaseBox)
			.addComponent(idBase))
			.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
			.addComponent(statMic1)
			.addComponent(jLabel2)
			.addComponent(idMic1)
			.addComponent(updateMicBox))
			.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
			.addComponent(statMic2)
			.addComponent(jLabel3)
			.addComponent(idMic2)
			.addComponent(jCheckBoxForceUpgrade))
			.addGap(18, 18, 18)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
			.addComponent(FirmwareFolder, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
			.addComponent(chooseBut))
			.addGap(18, 18, 18)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
			.addComponent(startBut)
			.addComponent(cancelBut))
			.addGap(25, 25, 25)
			.addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 2, javax.swing.GroupLayout.PREFERRED_SIZE)
			.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
			.addComponent(progBar, 0, 0, Short.MAX_VALUE)
			.addComponent(statusMsg))
			.addComponent(clearBox))
			.addGap(18, 18, 18)
			.addComponent(debugPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
			.addGap(0, 0, Short.MAX_VALUE))
		);

		// Sizes the frame to the full layout, including the debug panel that the constructor then
		// removes and halves away.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[])
	{
		// Builds and shows the frame on the event dispatch thread.
		java.awt.EventQueue.invokeLater(new Runnable()
		{

			public void run()
			{
				new TopazInstaller(null, null).setVisible(true);
			}
		});
	}

	@org.jdesktop.application.Action
	public void startUpdate()
	{
		// Clears both completion flags so each run re-checks both mics, then runs the update on a
		// named daemon thread. Bound to Start.
		for (int channel = 0; channel < updated.length; ++channel)
		{
			updated[channel] = false;
		}
		UpdateThread ut = new UpdateThread();
		ut.setDaemon(true);
		ut.setName("Topaz installer");
		ut.start();
	}

	// show version thread

	private class versionThread extends Thread
	{

		/**
		 * Clears all ID and version labels and waits for the base the same way connect does. It
		 * then reads IDs before versions, the reverse of connect's order, and logs any Throwable.
		 */
		public void run()
		{
			try
			{

				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				progBar.setVisible(true);
				progBar.setIndeterminate(true);
				idBase.setText("");
				idMic1.setText("");
				idMic2.setText("");
				statBase.setText("");
				statMic1.setText("");
				statMic2.setText("");
				message(statusMsg, "Checking Dect IDs...", Color.BLACK);

				if (!waitTopaz(30000))
				{
					message(statBase, "Non-Responsive", Color.RED);
					message(statusMsg, "Base ERROR", Color.BLACK);
					progBar.setVisible(false);
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return;
				}
				getDectIds();
				message(statusMsg, "Checking Versions...", Color.BLACK);
				getVersions();
				message(statusMsg, "HD Ready", Color.BLACK);
				progBar.setVisible(false);
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			catch (Throwable ex)
			{
				theLogger.error("versionThread", ex);
			}
		}
	}

	/**
	 * Clears Output and sends both mic status queries and a base version query. It returns true
	 * without waiting, because the replies arrive as status events.
	 */
	private boolean getVersions()
	{
		topazP.Output.setText("");
		topaz.sendCommand("ota 1 status");
		topaz.sendCommand("ota 2 status");
		topaz.sendCommand("version");
		return true;
	}

	/**
	 * Clears Output, sends show_nvram, waits 1.5 s and parses whatever has arrived. The base ID
	 * goes to idBase, subscription 1 to idMic2 and subscription 2 to idMic1, matching the swapped
	 * mic numbering in updateMic.
	 */
	private void getDectIds()
	{
		topazP.Output.setText("");
		topaz.sendCommand("show_nvram");
		/*
		 * Send show_nvram, wait a moment and parse whatever output has arrived.
		 * If the reply is late the IDs will not be found.
		 */
		Util.Sleep(1500);
		BasebandMemoryReader bmp = new BasebandMemoryReader(topazP.Output.getText(), 1);
		idBase.setText(bmp.getBaseID());
		idMic2.setText(bmp.getSubscription1());
		idMic1.setText(bmp.getSubscription2());
	}

	/**
	 * Bound to Show Info; runs versionThread as a daemon so the window stays responsive while it
	 * waits.
	 */
	@org.jdesktop.application.Action
	public void showVersions()
	{
		versionThread vt = new versionThread();
		vt.setName("Topaz version thread");
		vt.setDaemon(true);
		vt.start();
	}

	/**
	 * Sets the colour before the text. Called from worker threads as well as from the event
	 * thread.
	 */
	private void message(JLabel lab, String msg, Color col)
	{
		lab.setForeground(col);
		lab.setText(msg);
	}

	@org.jdesktop.application.Action
	/**
	 *  Prompt user to select a FW Bundle .zip
	 *  File
	 */
	public void chooseFW()
	{
		// The filter accepts directories as well as .zip files, so the user can browse into
		// folders. The dialog opens in the saved firmwaredir preference, falling back to
		// Param.FirmwareDir.
		final javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
		fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
		fc.setFileFilter(new javax.swing.filechooser.FileFilter()
		{

			@Override
			public boolean accept(File f)
			{
				return (f.getName().toLowerCase().endsWith(".zip") || f.isDirectory());
			}

			@Override
			public String getDescription()
			{
				return ".zip Files";
			}
		});
		fc.setCurrentDirectory(new File(PrefFirmwareManager.getValue("firmwaredir", Param.FirmwareDir)));
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			// If opening throws IOException, Start is turned off and the field asks the user to
			// try again.
			try
			{
				fb = new FirmwareBundle(fc.getSelectedFile().getAbsolutePath());
				fb_version = new Version(fb.getName());
				fb.setCipher(theCipher);
			}
			catch (IOException ex)
			{
				startBut.setEnabled(false);
				FirmwareFolder.setText("No Bundle Chosen.. Try Again");
				return;
			}
			FirmwareFolder.setText(fc.getSelectedFile().getName());
			// The folder is stored, and all preferences saved, only when it differs from the
			// stored one, so the next chooser opens there.
			if (!PrefFirmwareManager.getValue("firmwaredir", "").contentEquals(fc.getSelectedFile().getParent()))
			{
				PrefFirmwareManager.setValue("firmwaredir", fc.getSelectedFile().getParent()); 
				PrefValue.saveAllPreferences();
			}
			startBut.setEnabled(true);
		}
	}

	@org.jdesktop.application.Action
	public void clearOutput()
	{
		// Empties the debug and log text areas, which the constructor hides.
		debugBox.setText("");
		logger.setText("");
	}

	@org.jdesktop.application.Action
	public void exitInstaller()
	{
		// Bound to Cancel. It repeats windowClosing's cleanup because dispose does not fire
		// windowClosing.
		topaz.getEventFactory().removeStatusListener(this);
		topazP.jButtonFirmware.setEnabled(true);
		setVisible(false);
		dispose();
	}

	/**
	 * Static, so chooseFW hands bundles whichever cipher the most recent constructor built.
	 */
	public static DesCipher theCipher;
	/**
	 * Preference store keyed by FirmwareManager's class; it holds the last firmware folder under
	 * firmwaredir.
	 */
	public static PrefValue PrefFirmwareManager = new PrefValue(FirmwareManager.class);
	private Topaz topaz;
	private TopazPanel topazP;
	private FirmwareManager theFirmwareManager;
	/**
	 * The selected bundle, which is null when the manager had none and none was chosen; doUpdates
	 * rejects that case.
	 */
	private FirmwareBundle fb;
	/**
	 * Parsed from the bundle name; every version comparison during updates uses its toString form.
	 */
	private Version fb_version;
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JTextField FirmwareFolder;
	private javax.swing.JButton cancelBut;
	private javax.swing.JButton chooseBut;
	private javax.swing.JButton clearBox;
	public javax.swing.JTextArea debugBox;
	private javax.swing.JPanel debugPanel;
	private javax.swing.JLabel idBase;
	private javax.swing.JLabel idMic1;
	private javax.swing.JLabel idMic2;
	private javax.swing.JCheckBox jCheckBoxForceUpgrade;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JSeparator jSeparator1;
	/**
	 * Static, so it refers to the log area of the most recently built window.
	 */
	public static javax.swing.JTextArea logger;
	private javax.swing.JProgressBar progBar;
	private javax.swing.JButton showInfo;
	private javax.swing.JButton startBut;
	private javax.swing.JLabel statBase;
	private javax.swing.JLabel statMic1;
	private javax.swing.JLabel statMic2;
	private javax.swing.JLabel statusMsg;
	private javax.swing.JCheckBox updateBaseBox;
	private javax.swing.JCheckBox updateMicBox;
	// End of variables declaration//GEN-END:variables
	private Color DARK_GREEN = new Color(0, 160, 0);
	private JLabel[] statMic;
}
