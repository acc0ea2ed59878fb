package com.velnevo.dect;

/**
 * A carriers mask that is not 8 hex digits.
 */
public class BadMask_Exception extends Exception
{
	private static final long serialVersionUID = 1L;

	public BadMask_Exception(String mask)
	{
		super("Bad mask: " + mask);
	}
}
