package com.velnevo.dect;

/**
 * Identity of a fixed part (a base).
 */
public class RFPI extends DectID
{
	public RFPI(String id) throws BadDectID_Exception
	{
		super(id);
	}
}
