package com.velnevo.nextgen;

import com.velnevo.chat.Chat;
import com.velnevo.opal.BoxPanel;
import com.velnevo.tree.Box;
import com.velnevo.ui.OkCancelButtons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Sets the FTP username and password of the box whose chat is given: OK stores them in the Box
 * and uploads them to the box as its xmlconfig (Box.updateUsernamePassword). Without a box, OK
 * only closes.
 */
public class UsernamePasswordDialog extends JDialog {

	private Box box;
	private JTextField username = new JTextField(16);
	private JPasswordField password = new JPasswordField(16);

	public UsernamePasswordDialog(JFrame parent, boolean modal) {
		super(parent, modal);
		ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(UsernamePasswordDialog.class);
		setTitle(resourceMap.getString("Form.title"));
		setName("UsernamePasswordDialog");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		fields.add(new JLabel(resourceMap.getString("usernameLabel.text")));
		fields.add(username);
		fields.add(new JLabel(resourceMap.getString("passwordLabel.text")));
		fields.add(password);
		add(fields, BorderLayout.CENTER);
		OkCancelButtons.add(this);
		pack();
		setResizable(false);
	}

	/** Finds the box of this chat among the box tabs and shows its current username and password */
	public void addChat(Chat c) {
		for (Component comp : NextGenView.BoxTabs.getComponents()) {
			if (c != null && comp instanceof BoxPanel && ((BoxPanel) comp).getBox().getChat() == c) {
				box = ((BoxPanel) comp).getBox();
				username.setText(box.getUsername());
				password.setText(box.getPassword());
			}
		}
	}

	@Action
	public void ok() {
		if (box != null) {
			box.setUsername(username.getText());
			box.setPassword(new String(password.getPassword()));
			box.updateUsernamePassword();
		}
		dispose();
	}

	@Action
	public void cancel() {
		dispose();
	}
}
