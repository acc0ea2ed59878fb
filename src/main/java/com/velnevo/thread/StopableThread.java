package com.velnevo.thread;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread that can be told to stop and be waited for. Every started one is listed until its
 * run ends, so that stopAllThreads can end them all when the application exits.
 */
public abstract class StopableThread extends Thread
{
	private static final List<StopableThread> running = new ArrayList<StopableThread>();

	public StopableThread(Runnable target)
	{
		super(target);
	}

	/** Asks the thread to stop. */
	public abstract void cancelThread();

	/** Returns once the thread has stopped. */
	public abstract void waitThread();

	@Override
	public void start()
	{
		synchronized (running) {
			running.add(this);
		}
		super.start();
	}

	@Override
	public void run()
	{
		try {
			super.run();
		} finally {
			synchronized (running) {
				running.remove(this);
			}
		}
	}

	/** Cancels every running StopableThread, then waits for each one. */
	public static void stopAllThreads()
	{
		List<StopableThread> all;
		synchronized (running) {
			all = new ArrayList<StopableThread>(running);
		}
		for (StopableThread t : all) {
			t.cancelThread();
		}
		for (StopableThread t : all) {
			t.waitThread();
		}
	}
}
