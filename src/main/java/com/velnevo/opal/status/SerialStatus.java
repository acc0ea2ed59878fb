/*
 * Event exposing a baud rate and a flow-control setting through getters, with a fixed label as its
 * toString text.
 */
package com.velnevo.opal.status;

import com.ftdichip.ftd2xx.FlowControl;
import com.velnevo.events.BaseEvent;
import com.velnevo.external.BaudRate;

public class SerialStatus extends BaseEvent 
{
	public SerialStatus(String s) 
	{
	}

	public String toString() 
	{
	    return "Serial line: ";
	}
	
	public BaudRate getBaudRate() {
	    return br;
	}

	public FlowControl getFlowControl() {
	    return fc;
	}
	
	private BaudRate br;
	private FlowControl fc;
}
