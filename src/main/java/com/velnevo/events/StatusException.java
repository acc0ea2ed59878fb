package com.velnevo.events;

/**
 * Thrown when a status report cannot be parsed.
 */
public class StatusException extends Exception
{
	private static final long serialVersionUID = 1L;
}
