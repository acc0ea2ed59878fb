package com.velnevo.dect;

/**
 * Identity of a portable part (a mic).
 */
public class IPUI extends DectID
{
	public IPUI(String id) throws BadDectID_Exception
	{
		super(id);
	}
}
