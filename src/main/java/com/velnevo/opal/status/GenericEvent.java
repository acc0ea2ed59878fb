/*
 * Wraps a raw text line as an event whose toString returns it unchanged.
 */
package com.velnevo.opal.status;

import com.velnevo.events.BaseEvent;

public class GenericEvent extends BaseEvent
{
    public GenericEvent(String s) 
    {
        text = s;
    }

    public String toString()
    {
    	return text;
    }

    private String text;
}
