/*
 * Parses an rssi report into four integers, with getters and a display string.
 */
package com.velnevo.events;

import java.util.StringTokenizer;

/**
 * "{ rssi <mic> <slot> <freq> <rssi> }". The mic number is zero-based.
 */
public class RssiEvent extends BaseEvent
{
	public RssiEvent(String s)
	{
		StringTokenizer st = new StringTokenizer(s);
		String token;

		// Skips "{" and the "rssi" keyword; a missing or non-numeric field throws.
		token = st.nextToken();
		token = st.nextToken();

		mic = Integer.parseInt(st.nextToken());
		slot = Integer.parseInt(st.nextToken());
		freq = Integer.parseInt(st.nextToken());
		rssi = Integer.parseInt(st.nextToken());
	}

	public int getMic()
	{
		return mic;
	}

	public int getSlot()
	{
		return slot;
	}

	public int getFreq()
	{
		return freq;
	}

	public int getRssi()
	{
		return rssi;
	}

	public String toString()
	{
		// Shows the mic one-based, so mic 0 prints as "Mic 1"; slot, freq and rssi print as
		// reported.
		return String.format("Mic %d slot %d freq %d rssi %d", mic + 1, slot, freq, rssi);
	}

	private int mic;
	private int slot;
	private int freq;
	private int rssi;
}
