package com.velnevo.chat;

import com.velnevo.nextgen.NextGenApp;
import com.velnevo.ui.OkCancelButtons;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Asks to enable the premium features of a box. OK sends the box's premium key through
 * Chat.enablePremium, which builds it from the MAC (12 hex digits, no separators); the box decides.
 */
public class EnablePremium extends JDialog {

	private Chat chat;
	private JLabel message = new JLabel();
	private ResourceMap resourceMap = Application.getInstance(NextGenApp.class).getContext().getResourceMap(EnablePremium.class);

	public EnablePremium(Frame parent, boolean modal) {
		super(parent, modal);
		setTitle(resourceMap.getString("Form.title"));
		setName("EnablePremium");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		message.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		add(message, BorderLayout.CENTER);
		OkCancelButtons.add(this);
		setResizable(false);
	}

	/** The box whose premium features are enabled */
	public void addChat(Chat c) {
		chat = c;
		message.setText(resourceMap.getString("message.text", c.getMAC()));
		pack();
	}

	@Action
	public void ok() {
		chat.enablePremium(chat.getMAC().replace(":", ""));
		dispose();
	}

	@Action
	public void cancel() {
		dispose();
	}
}
