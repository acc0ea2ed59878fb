/*
 * Parses a power status line into a subsystem number and four per-channel power values computed
 * from raw integers.
 */
package com.velnevo.opal.status;

import com.velnevo.events.BaseEvent;
import com.velnevo.events.StatusException;

import java.util.StringTokenizer;

public class PowerStats extends BaseEvent 
{
	public PowerStats(String s) throws StatusException 
	{
		try 
		{
		    StringTokenizer st = new StringTokenizer(s);
		    String token;
		
		    token = st.nextToken();
		    token = st.nextToken();
		    token = st.nextToken();
		
		    token = st.nextToken();
		    subsystem = Integer.parseInt(token);
		
		    for (int i = 0; i<4; i++) 
		    {
		    	double f;
		    	token = st.nextToken();		    	
		        f = Integer.parseInt(token);
		        // Power is sqrt(raw * 2048 / 256), that is sqrt(raw * 8), then times 100 / 32768;
		        // raw 131072 gives sqrt(1048576) = 1024, then 3.125.
		        power[i] = (float) Math.sqrt(f*Math.pow(2, 11)/256);
		        power[i] = 100 * power[i]/32768;
		    }
		} catch (Throwable e) 
		{
		    // Any parse failure or missing token becomes a StatusException.
		    throw new StatusException();
		}
	}

	public float getPower(int channel) {
	    return power[channel];
	}

	public int getSubsystem() {
		return subsystem;
	}

	public String toString() {
	    return "*** Power stats ***";
	}

	private float[] power = new float[4];
	private int subsystem;
}
