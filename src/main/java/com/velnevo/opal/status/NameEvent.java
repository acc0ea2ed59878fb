/*
 * Carries a name as an event marked not recordable; getName and toString both return it.
 */
package com.velnevo.opal.status;

import com.velnevo.events.BaseEvent;

public class NameEvent extends BaseEvent
{
	String name;
	public NameEvent(String str)
	{
		name = str;
		setRecordable(false);
	}
	
	public String getName()
	{
		return name;
	}
	
	public String toString()
	{
		return name;
	}
}
