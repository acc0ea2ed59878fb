package com.velnevo.events;

import java.util.StringTokenizer;

/**
 * "{ config <type> <value...> }". Type 6 is the IP configuration (DHCP, LLA, FIXED or N/A).
 */
public class ConfigEvent extends BaseEvent
{
	public ConfigEvent(String s)
	{
		StringTokenizer st = new StringTokenizer(s);
		String token;

		token = st.nextToken();
		token = st.nextToken();

		token = st.nextToken();
		type = Integer.parseInt(token);

		// The value runs up to the closing "}" and may contain spaces.
		value = st.nextToken("}").trim();
	}

	public int getType()
	{
		return type;
	}

	public String toString()
	{
		return value;
	}

	private int type;
	private String value;
}
