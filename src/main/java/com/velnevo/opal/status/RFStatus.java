/*
 * Parses an RF status line naming a command and a mic channel, plus a power level when the command
 * is power.
 */
package com.velnevo.opal.status;

import com.velnevo.events.BaseEvent;

import java.util.StringTokenizer;

public class RFStatus extends BaseEvent 
{
	public RFStatus(String s) throws Throwable 
	{

		try {
		    StringTokenizer st = new StringTokenizer(s);
		    String token, cmd;
		
		    token = st.nextToken();
		    token = st.nextToken();
		
		    cmd = st.nextToken();
		
		    token = st.nextToken();
		    channel = Integer.parseInt(token);
		
		    // For any other command power stays 0.
		    if (cmd.equalsIgnoreCase("power")) {
		        token = st.nextToken();
		        power = Integer.parseInt(token);
		    }
		    
		} catch (Throwable e) {
		    throw e;
		}
	}
	
	public int getChannel() {
	    return channel;
	}
	
	public int getPower() {
	    return power;
	}

	public String toString() 
	{
	    // Channel is zero-based, so channel 0 prints as Mic 1.
	    return String.format("Mic %d at power %d", channel + 1, power);
	}

	private int channel;
	private int power;
}
