package com.velnevo.ui;

import com.velnevo.nextgen.NextGenApp;

import java.awt.BorderLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Asks for the IPv4 address of a box. Like OptionDialog it shows itself from its constructor; when
 * modal, the constructor returns once the dialog has closed. OK refuses a malformed address and
 * keeps the dialog open.
 */
public class IPAddressPanel extends JDialog {

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;
	private int returnStatus = RET_CANCEL;
	private InetAddress ip;
	private JTextField address = new JTextField(15);
	private JLabel error = new JLabel(" ");
	private ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(IPAddressPanel.class);

	public IPAddressPanel(JFrame parent, boolean modal) {
		super(parent, modal);
		setTitle(resourceMap.getString("Form.title"));
		setName("IPAddressPanel");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel fields = new JPanel(new BorderLayout(5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		fields.add(new JLabel(resourceMap.getString("addressLabel.text")), BorderLayout.WEST);
		fields.add(address, BorderLayout.CENTER);
		fields.add(error, BorderLayout.SOUTH);
		add(fields, BorderLayout.CENTER);
		OkCancelButtons.add(this);
		pack();
		setResizable(false);
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/**
	 * A dotted quad of four numbers 0 to 255, or null when the text is anything else.
	 */
	public static InetAddress parseAddress(String text) {
		String n = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
		if (!text.trim().matches(n + "\\." + n + "\\." + n + "\\." + n)) {
			return null;
		}
		try {
			// A literal address: no name lookup takes place.
			return InetAddress.getByName(text.trim());
		} catch (UnknownHostException ex) {
			return null;
		}
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	/** The address accepted by OK, null otherwise */
	public InetAddress getIP() {
		return ip;
	}

	@Action
	public void ok() {
		ip = parseAddress(address.getText());
		if (ip == null) {
			error.setText(resourceMap.getString("error.text", address.getText()));
			return;
		}
		returnStatus = RET_OK;
		dispose();
	}

	@Action
	public void cancel() {
		dispose();
	}
}
