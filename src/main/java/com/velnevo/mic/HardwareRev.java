package com.velnevo.mic;

/**
 * A mic's hardware revision, as reported by name: an Opal mic or any other.
 */
public enum HardwareRev
{
	HR_OPAL,
	HR_OTHER
}
