/*
 * Unchecked error for a rejected FTP login, carrying a fixed message.
 */
package com.velnevo.network;

public class ErrorUserPassword  extends Error
{
	public ErrorUserPassword() 
	{
		super("Bad username/password");
	}
}
