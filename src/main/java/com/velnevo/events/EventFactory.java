package com.velnevo.events;

import com.velnevo.network.UDPClient;

/**
 * Turns the "{ ... }" reports found in a device's text output into events, through the same
 * dispatch as the box reports (UDPClient), and hands them to its listeners.
 */
public class EventFactory
{
	/** Only parses and dispatches: it has no socket. */
	private final UDPClient dispatcher = new UDPClient();

	/**
	 * Dispatches each complete "{...}" report in the text and returns the text around them, for
	 * display. For example, "a{ Version topaz 2.6.1 }b" dispatches the report and returns "ab".
	 */
	public String filterEvent(String text)
	{
		StringBuilder rest = new StringBuilder();
		int start;
		int end;
		while ((start = text.indexOf('{')) >= 0 && (end = text.indexOf('}', start)) >= 0) {
			rest.append(text, 0, start);
			dispatcher.processMessage(text.substring(start, end + 1));
			text = text.substring(end + 1);
		}
		return rest.append(text).toString();
	}

	public void addStatusListener(StatusListener s)
	{
		dispatcher.addStatusListener(s);
	}

	public void removeStatusListener(StatusListener s)
	{
		dispatcher.removeStatusListener(s);
	}
}
