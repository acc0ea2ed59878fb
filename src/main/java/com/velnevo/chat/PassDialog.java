package com.velnevo.chat;

import com.velnevo.nextgen.NextGenApp;
import com.velnevo.nextgen.PrefValue;
import com.velnevo.ui.OkCancelButtons;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Asks for the telnet password of one box. The caller shows it (BoxFinder.setTelnetPass). OK stores
 * the password under the box's MAC and "remember" = "true" or "false" in PrefTelnetPass; Cancel or
 * closing the window writes "remember" = "cancel", which the caller reads and resets.
 */
public class PassDialog extends JDialog {

	public static PrefValue PrefTelnetPass = new PrefValue(PassDialog.class);
	private final String mac;
	private JLabel boxLabel = new JLabel();
	private JPasswordField password = new JPasswordField(16);
	private JCheckBox remember = new JCheckBox();
	private ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(PassDialog.class);

	public PassDialog(JFrame parent, boolean modal, String mac) {
		super(parent, modal);
		this.mac = mac;
		setTitle(resourceMap.getString("Form.title"));
		setName("PassDialog");
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		remember.setText(resourceMap.getString("remember.text"));
		remember.setSelected(!PrefTelnetPass.getValue("remember", "true").contains("false"));
		JPanel fields = new JPanel(new BorderLayout(5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		fields.add(boxLabel, BorderLayout.NORTH);
		fields.add(password, BorderLayout.CENTER);
		fields.add(remember, BorderLayout.SOUTH);
		add(fields, BorderLayout.CENTER);
		OkCancelButtons.add(this);
		setBoxName(mac);
		setResizable(false);
		setLocationRelativeTo(parent);
	}

	/** Names the box in the prompt */
	public void setBoxName(String name) {
		boxLabel.setText(resourceMap.getString("boxLabel.text", name));
		pack();
	}

	/**
	 * A remembered password is saved; otherwise only "remember" = "false" is saved and the password
	 * stays pending in memory for this session.
	 */
	@Action
	public void ok() {
		PrefTelnetPass.setValue("remember", remember.isSelected() ? "true" : "false");
		if (remember.isSelected()) {
			PrefTelnetPass.setValue(mac, new String(password.getPassword()));
			PrefTelnetPass.saveAll();
		} else {
			PrefTelnetPass.saveAll();
			PrefTelnetPass.setValue(mac, new String(password.getPassword()));
		}
		dispose();
	}

	@Action
	public void cancel() {
		PrefTelnetPass.setValue("remember", "cancel");
		dispose();
	}
}
