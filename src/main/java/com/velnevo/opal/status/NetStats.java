/*
 * Parses a network status line into a subsystem number and four per-channel drop rates.
 */
package com.velnevo.opal.status;

import com.velnevo.events.BaseEvent;
import com.velnevo.events.StatusException;

import java.util.StringTokenizer;

public class NetStats extends BaseEvent 
{
	public NetStats(String s) throws StatusException 
	{
		try {
		    StringTokenizer st = new StringTokenizer(s);
		    String token;
		
		    token = st.nextToken();
		    token = st.nextToken();
		    token = st.nextToken();
		
		    token = st.nextToken();
		    subsystem = Integer.parseInt(token);
		
		    for (int i=0; i<4; i++) {
		        token = st.nextToken();
		        // Each raw integer is divided by 2^24, so 8388608 gives 0.5 and 16777216 gives
		        // 1.0.
		        drop_rate[i] = Integer.parseInt(token) / FLOAT_CONV;
		    }   
		} catch (Throwable e) {
		    // Any parse failure or missing token becomes a StatusException.
		    throw new StatusException();
		}
	}

	public float getErrorRate(int channel) {
	    return drop_rate[channel];
	}
	
	public int getSubsystem() {
		return subsystem;
	}

	public String toString() {
	    return "*** NetStats ***";
	}

	private static final float FLOAT_CONV = 0x1000000;
	private float[] drop_rate = new float[4];
	private int subsystem;
}
