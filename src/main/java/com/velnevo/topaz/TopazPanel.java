package com.velnevo.topaz;

import com.velnevo.Products.ProductCode;
import com.velnevo.chat.ChatInputProcessor;
import com.velnevo.chat.ChatInputSender;
import com.velnevo.events.BaseEvent;
import com.velnevo.events.MicStatus;
import com.velnevo.events.StatusEvent;
import com.velnevo.events.StatusListener;
import com.velnevo.events.VersionStatus;
import com.velnevo.firmware.FirmwareBundle;
import com.velnevo.mic.HardwareRev;
import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.NextGenView;
import com.velnevo.thread.Util;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The station's main tab: base version, each mic's link state and version,
 * and the firmware installer. Its engineering panel is a tab of its own.
 */
public class TopazPanel extends JPanel implements StatusListener, ChatInputSender {

	public TopazPanel(TopazPanelEng tpe) {
		this.tpe = tpe;
		Output = tpe.getOutput();
		ChatInputProcessor cip = new ChatInputProcessor(tpe.getInput());
		cip.addSender(this);
		tpe.connectChatInputProcessor(cip);
		initComponents();
		NextGenView.BoxTabs.add(ProductCode.HD_DUAL + " " + resourceMap.getString("EngTab.title"), tpe);
	}

	/** Connects (again) to the station and asks its version: ready once it answers. */
	public void connectStationToPanel(Topaz t) {
		ready = false;
		if (station != t) {
			station = t;
			t.connectPanel(this);
		}
		t.startReader();
		t.sendCommand("version");
	}

	public Topaz getStation() {
		return station;
	}

	public TopazPanelEng getTopazEngPanel() {
		return tpe;
	}

	public void close() {
		station.stopReader();
		station.getEventFactory().removeStatusListener(this);
	}

	public void onStatusChanged(StatusEvent status) {
		BaseEvent be = status.getBaseEvent();
		if (be instanceof VersionStatus) {
			VersionStatus vs = (VersionStatus) be;
			if (vs.getSystem().equalsIgnoreCase("topaz")) {
				baseVersion.setText(vs.toShortString());
				ready = true;
				vs.setHandled();
			}
		} else if (be instanceof MicStatus) {
			MicStatus ms = (MicStatus) be;
			// reports count the mics from 0, the ota and mic_load commands (and this panel's methods) from 1
			int i = ms.getChannel();
			switch (ms.getEventType()) {
				case 1:
					linked[i] = true;
					break;
				case 2:
					linked[i] = false;
					break;
				case 3:
					hardwareRev[i] = null;
					for (HardwareRev hr : HardwareRev.values()) {
						if (hr.name().equalsIgnoreCase(ms.getValue())) {
							hardwareRev[i] = hr;
						}
					}
					break;
				case 5:
					version[i] = ms.getVersion();
					break;
				default:
					return;
			}
			showMic(i);
			ms.setHandled();
		}
	}

	/** @param mic the one-based mic number */
	public boolean isLinked(int mic) {
		return linked[mic - 1];
	}

	public void setUnlinked(int mic) {
		linked[mic - 1] = false;
		showMic(mic - 1);
	}

	/** The mic's firmware version as it last reported it, "" if none. */
	public String getVersion(int mic) {
		return version[mic - 1];
	}

	/** The mic's hardware revision as it last reported it, null if none. */
	public HardwareRev getHardwareRev(int mic) {
		return hardwareRev[mic - 1];
	}

	/** Reboots the base, then asks its version again. */
	public void reboot() {
		ready = false;
		station.sendCommand("reboot");
		Util.Sleep(5000);
		station.sendCommand("version");
	}

	public void sendCommand(String s) {
		station.sendCommand(s);
	}

	/** Loads the bundle's base firmware; the reader is stopped meanwhile so it does not take the loader's bytes. */
	public boolean upgradeFirmwareBsh(FirmwareBundle fb) {
		ready = false;
		station.stopReader();
		// the reader drains the input for a while after it is told to stop
		Util.Sleep(500);
		try {
			return station.programBase(fb);
		} finally {
			station.startReader();
		}
	}

	@Action
	public void firmware() {
		TopazInstaller ti = new TopazInstaller(station, this);
		ti.setVisible(true);
		ti.startConnect();
	}

	private void showMic(int i) {
		micLabel[i].setText(linked[i]
			? resourceMap.getString("Mic.linked", version[i]) : resourceMap.getString("Mic.unlinked"));
	}

	private void initComponents() {
		JLabel baseLabel = new JLabel(resourceMap.getString("baseLabel.text"));
		JLabel mic1Label = new JLabel(resourceMap.getString("mic1Label.text"));
		JLabel mic2Label = new JLabel(resourceMap.getString("mic2Label.text"));
		baseVersion = new JLabel(resourceMap.getString("Base.unknown"));
		// as in the installer, mic 1 of the commands is shown as "Mic 2" and mic 2 as "Mic 1"
		micLabel = new JLabel[] {new JLabel(), new JLabel()};
		showMic(0);
		showMic(1);
		jButtonFirmware = new JButton();
		jButtonFirmware.setAction(Application.getInstance(NextGenApp.class).getContext().getActionMap(TopazPanel.class, this).get("firmware")); // NOI18N
		jButtonFirmware.setName("jButtonFirmware"); // NOI18N
		setName("Form"); // NOI18N

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(baseLabel)
			.addComponent(mic1Label)
			.addComponent(mic2Label))
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(baseVersion)
			.addComponent(micLabel[1])
			.addComponent(micLabel[0])))
			.addComponent(jButtonFirmware)
		);
		layout.setVerticalGroup(
			layout.createSequentialGroup()
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(baseLabel)
			.addComponent(baseVersion))
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(mic1Label)
			.addComponent(micLabel[1]))
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(mic2Label)
			.addComponent(micLabel[0]))
			.addComponent(jButtonFirmware)
		);
	}

	/** The engineering panel's output, where the station's text goes. */
	public final JTextArea Output;
	public JButton jButtonFirmware;
	/** True once the base answered "version". */
	public volatile boolean ready;
	private final TopazPanelEng tpe;
	private final ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(TopazPanel.class);
	private Topaz station;
	private final boolean[] linked = new boolean[2];
	private final String[] version = {"", ""};
	private final HardwareRev[] hardwareRev = new HardwareRev[2];
	private JLabel baseVersion;
	private JLabel[] micLabel;
}
