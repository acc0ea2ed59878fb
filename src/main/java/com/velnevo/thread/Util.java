package com.velnevo.thread;

/**
 * Sleeping helpers for the worker threads.
 */
public class Util
{
	/** Sleeps for ms milliseconds; an interrupt only ends the sleep early. */
	public static void Sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

	/** Sleeps until the clock reaches time (milliseconds, as System.currentTimeMillis). */
	public static void waitUntil(long time)
	{
		long delay = time - System.currentTimeMillis();
		if (delay > 0) {
			Sleep(delay);
		}
	}
}
