/*
 * Parses an update progress line into a message and done or cleanup flags.
 */
package com.velnevo.opal.status;

import com.velnevo.events.BaseEvent;

import java.util.StringTokenizer;

public class UpdateStatus extends BaseEvent 
{
    public UpdateStatus(String s) 
    {
        StringTokenizer st = new StringTokenizer(s);
        String token;

        // Two leading tokens are skipped; the rest is scanned word by word.
        token = st.nextToken();
        token = st.nextToken();
        message = "";

        // Scanning stops at the first done, cleanup or lone closing brace; earlier words are
        // joined, each followed by a space, so x y 40 percent done gives message 40 percent with a
        // trailing space and done true.
        while (st.hasMoreTokens()) 
        {
        	token = st.nextToken();
        	if (token.equalsIgnoreCase("done")) 
        	{  
               done = true;
               break;
            }
            else
            if(token.equalsIgnoreCase("cleanup")) 
            {
                cleanup = true;
                break;
            }
            else
            if (token.equals("}")) 
            {
            	break;
            }
            else 
            {
            	message += token + " ";
            }
        }
    }

    public boolean isDone() {
        return done;
    }

    public boolean isCleanup() {
        return cleanup;
    }

    public String toString() {
        return message;
    }

    private String message;

    private boolean done = false;
    private boolean cleanup = false;
}
