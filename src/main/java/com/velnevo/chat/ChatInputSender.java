package com.velnevo.chat;

/**
 * Receives the lines typed into the input field of a ChatInputProcessor.
 */
public interface ChatInputSender {

	void sendCommand(String text);
}
