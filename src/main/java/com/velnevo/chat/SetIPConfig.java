package com.velnevo.chat;

import com.velnevo.nextgen.NextGenApp;
import com.velnevo.ui.IPAddressPanel;
import com.velnevo.ui.OkCancelButtons;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Sets the IP configuration of a box: DHCP, LLA (link-local) or FIXED with address, mask and
 * gateway. OK sends "ipconfig DHCP", "ipconfig LLA" or "ipconfig FIXED <ip> <mask> <gateway>" to
 * the Lantronix; the box reports the new configuration as { config 6 ... }, which Chat keeps.
 */
public class SetIPConfig extends JDialog {

	private static final String[] MODES = {"DHCP", "LLA", "FIXED"};
	private Chat chat;
	private JRadioButton[] mode = new JRadioButton[MODES.length];
	private JTextField[] address = {new JTextField(15), new JTextField(15), new JTextField(15)};
	private JLabel error = new JLabel(" ");
	private ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(SetIPConfig.class);

	public SetIPConfig(Frame parent, boolean modal) {
		super(parent, modal);
		setTitle(resourceMap.getString("Form.title"));
		setName("SetIPConfig");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < MODES.length; i++) {
			mode[i] = new JRadioButton(resourceMap.getString(MODES[i] + ".text"));
			group.add(mode[i]);
			fields.add(mode[i]);
			fields.add(new JLabel());
		}
		String[] label = {"address", "mask", "gateway"};
		for (int i = 0; i < address.length; i++) {
			fields.add(new JLabel(resourceMap.getString(label[i] + "Label.text")));
			fields.add(address[i]);
			address[i].setEnabled(false);
		}
		// The address fields only serve a FIXED configuration.
		mode[2].addItemListener(e -> {
			for (JTextField f : address) {
				f.setEnabled(mode[2].isSelected());
			}
		});
		mode[0].setSelected(true);
		add(fields, BorderLayout.NORTH);
		add(error, BorderLayout.CENTER);
		error.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
		OkCancelButtons.add(this);
		pack();
		setResizable(false);
	}

	/** The box to configure; its current configuration is preselected */
	public void addChat(Chat c) {
		chat = c;
		for (int i = 0; i < MODES.length; i++) {
			if (MODES[i].equals(c.getIPConfig())) {
				mode[i].setSelected(true);
			}
		}
	}

	/** Refuses a FIXED configuration with a malformed address */
	@Action
	public void ok() {
		String command = "ipconfig ";
		for (int i = 0; i < MODES.length; i++) {
			if (mode[i].isSelected()) {
				command += MODES[i];
			}
		}
		if (mode[2].isSelected()) {
			for (JTextField f : address) {
				if (IPAddressPanel.parseAddress(f.getText()) == null) {
					error.setText(resourceMap.getString("error.text", f.getText()));
					return;
				}
				command += " " + f.getText().trim();
			}
		}
		chat.sendCommandToLantronix(command);
		dispose();
	}

	@Action
	public void cancel() {
		dispose();
	}
}
