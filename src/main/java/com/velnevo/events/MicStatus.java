package com.velnevo.events;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * "{ mic <channel> <type> <value> }". Types: 1 linked, 2 unlinked, 3 hardware revision (a
 * HardwareRev name), 4 battery volts, 5 firmware version. The time is when the report was built,
 * and it is kept when the report is recorded.
 */
public class MicStatus extends BaseEvent
{
	private static final int LINKED = 1;
	private static final int UNLINKED = 2;
	private static final int HARDWARE_REV = 3;
	private static final int BATTERY = 4;
	private static final int VERSION = 5;

	public MicStatus(String s)
	{
		StringTokenizer st = new StringTokenizer(s);
		String token;

		token = st.nextToken();
		token = st.nextToken();

		channel = Integer.parseInt(st.nextToken());
		type = Integer.parseInt(st.nextToken());

		// Linked and unlinked reports carry no value.
		value = st.hasMoreTokens() ? st.nextToken("}").trim() : "";
		time = new Date();
	}

	public int getChannel()
	{
		return channel;
	}

	public int getEventType()
	{
		return type;
	}

	/** Battery volts; type 4 only. */
	public Float getVoltage()
	{
		return Float.valueOf(value);
	}

	/** Firmware version; type 5 only. */
	public String getVersion()
	{
		return value;
	}

	/** The value as reported: for type 3, the name of a HardwareRev. */
	public String getValue()
	{
		return value;
	}

	public Date getTime()
	{
		return time;
	}

	public String toString()
	{
		switch (type) {
		case LINKED:
			return String.format("Mic %d linked", channel + 1);
		case UNLINKED:
			return String.format("Mic %d unlinked", channel + 1);
		case HARDWARE_REV:
			return String.format("Mic %d hardware %s", channel + 1, value);
		case BATTERY:
			return String.format("Mic %d battery %s V", channel + 1, value);
		case VERSION:
			return String.format("Mic %d version %s", channel + 1, value);
		default:
			return String.format("Mic %d event %d %s", channel + 1, type, value);
		}
	}

	private int channel;
	private int type;
	private String value;
	private Date time;
}
