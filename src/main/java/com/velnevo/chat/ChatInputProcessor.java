package com.velnevo.chat;

import java.util.Vector;

import javax.swing.JTextField;

/**
 * Hands the line typed into an input field to its senders. It adds no listener to the field: its
 * owner calls processInput when the user presses Enter.
 */
public class ChatInputProcessor {

	private final JTextField input;
	private final Vector<ChatInputSender> senders = new Vector<ChatInputSender>();

	public ChatInputProcessor(JTextField input) {
		this.input = input;
	}

	public void addSender(ChatInputSender sender) {
		senders.add(sender);
	}

	/** Sends the typed line to every sender, then clears the field */
	public void processInput() {
		String line = input.getText();
		for (ChatInputSender s : senders) {
			s.sendCommand(line);
		}
		input.setText("");
	}
}
