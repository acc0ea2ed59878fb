package com.velnevo.mic;

/**
 * A mic's type, as its "mic_type" command reports it ("Microphone Type = n").
 */
public class MicInfo
{
	public MicInfo(int type)
	{
		this.type = type;
	}

	public String toString()
	{
		return "Microphone type " + type;
	}

	private final int type;
}
