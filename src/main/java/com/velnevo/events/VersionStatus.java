package com.velnevo.events;

import java.util.StringTokenizer;

/**
 * "{ Version <system> <version> ... }". The version is everything after the system name, and
 * its first word is the version number alone.
 */
public class VersionStatus extends BaseEvent
{
	public VersionStatus(String s)
	{
		StringTokenizer st = new StringTokenizer(s);
		String token;

		token = st.nextToken();
		token = st.nextToken();

		system = st.nextToken();
		version = st.nextToken("}").trim();
	}

	public String getSystem()
	{
		return system;
	}

	public String getVersion()
	{
		return version;
	}

	/** The version number without what follows it, e.g. "2.6.1". */
	public String toShortString()
	{
		return new StringTokenizer(version).nextToken();
	}

	public String toString()
	{
		return system + " " + version;
	}

	private String system;
	private String version;
}
