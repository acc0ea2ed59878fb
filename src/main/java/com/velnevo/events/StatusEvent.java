package com.velnevo.events;

/**
 * What a StatusListener receives: an event number (1 = box silent, 2 = box back, 0 when not set)
 * and/or the report itself.
 */
public class StatusEvent
{
	public StatusEvent(int event)
	{
		this(event, null);
	}

	public StatusEvent(BaseEvent be)
	{
		this(0, be);
	}

	public StatusEvent(int event, BaseEvent be)
	{
		this.event = event;
		this.be = be;
	}

	public int getEvent()
	{
		return event;
	}

	/** Null for the events that carry only a number. */
	public BaseEvent getBaseEvent()
	{
		return be;
	}

	private int event;
	private BaseEvent be;
}
