/*
 * Parses one equalizer status line into a direction, a channel, an optional name and ten float
 * band gains.
 */
package com.velnevo.opal.status;

import com.velnevo.events.BaseEvent;

import java.util.StringTokenizer;

public class EqzSetting extends BaseEvent {
    public EqzSetting(String s) {

        StringTokenizer st = new StringTokenizer(s);
        String token;
        // The first three tokens are skipped; the fields start at the fourth whitespace-separated
        // token.
        token = st.nextToken();
        token = st.nextToken();
        token = st.nextToken();

        token = st.nextToken();
        direction = Integer.parseInt(token);

        token = st.nextToken();
        channel = Integer.parseInt(token);
        
        // A name cannot contain spaces, since it is read as one token.
        token = st.nextToken(); // "-" means no name

        if (token.equals("-")) {
            name = null;
        } else {
            name = token;
        }

        // Exactly ten gains are read, so getGain accepts bands 0 to 9; a short line throws
        // NoSuchElementException and a bad number NumberFormatException, neither caught here.
        gain = new float[10];

        for (int i = 0; i < gain.length; i++) {
            token = st.nextToken();
            gain[i] = Float.parseFloat(token);
        }
    }

    public int getDirection() {
        return direction;
    }

    public int getChannel() {
        return channel;
    }

    public String getName() {
        return name;
    }

    public float getGain(int band) {
        return gain[band];
    }

    public String toString() {
        return "*** EqzSetting ***";
    }

    private int direction;
    private int channel;
    private String name;
    private float[] gain;
}
