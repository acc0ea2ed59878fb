/*
 * Mutable holder of one microphone's settings for a docking station: IPUI, mask, mic info,
 * attenuation and an Opal flag, each read and written through plain getter and setter pairs.
 */
package com.velnevo.opal.mic;

import com.velnevo.dect.IPUI;
import com.velnevo.dect.Mask;
import com.velnevo.mic.MicInfo;

public class MicConfig 
{
	public MicConfig(DockingStation ds)
	{
		this.ds = ds;
	}
	
	public void setIPUI(IPUI ipui)
	{
		this.ipui = ipui;
	}

	public IPUI getIPUI()
	{
		return ipui;
	}
	
	public void setMask(Mask m)
	{
		mask = m;
	}
	
	public Mask getMask()
	{
		return mask;
	}		
	
	public MicInfo getMicInfo()
	{
		return micType;
	}
	
	public void setMicInfo(MicInfo micType)
	{
		this.micType = micType;
	}
	
	public void setAttn(int attn)
	{
		this.attn = attn;
	}
	
	public int getAttn()
	{
		return attn;
	}
	
	public boolean isOpal()
	{
		return isOpalMic;
	}
	
	public void setOpal(boolean o)
	{
		isOpalMic = o;
	}
	
	/**
	 * Stays false until setOpal is called; the object fields start as null and attn as zero.
	 */
	private boolean isOpalMic = false;
	private IPUI ipui;
	private Mask mask;
	private DockingStation ds;
	private MicInfo micType;
	private int attn;
}
