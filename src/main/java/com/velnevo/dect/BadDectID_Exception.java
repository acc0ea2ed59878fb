package com.velnevo.dect;

/**
 * A DECT identity that is not 10 hex digits.
 */
public class BadDectID_Exception extends Exception
{
	private static final long serialVersionUID = 1L;

	public BadDectID_Exception(String id)
	{
		super("Bad DECT id: " + id);
	}
}
