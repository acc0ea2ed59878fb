package com.velnevo.events;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Base of every status report. A listener that acts on a report marks it handled, so that
 * unhandled reports can be logged. Recordable reports are written to the trace file together
 * with the address of the box that sent them.
 */
public abstract class BaseEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	public void setHandled()
	{
		handled = true;
	}

	public boolean alreadyHandled()
	{
		return handled;
	}

	public void setRecordable(boolean recordable)
	{
		this.recordable = recordable;
	}

	public boolean isRecordable()
	{
		return recordable;
	}

	public void setIP(InetAddress ip)
	{
		this.ip = ip;
	}

	public InetAddress getIP()
	{
		return ip;
	}

	private boolean handled = false;
	private boolean recordable = true;
	private InetAddress ip;
}
