/*
 * Parses a gain status line into a direction and eight per-channel float gains, indexed 0 to 7 by
 * getGain.
 */
package com.velnevo.opal.status;

import com.velnevo.events.BaseEvent;
import com.velnevo.events.StatusException;

import java.util.StringTokenizer;

public class GainSetting extends BaseEvent 
{
    public GainSetting(String s) throws StatusException {
        try {

            gain = new float[8];

            StringTokenizer st = new StringTokenizer(s);
            String token;

            // Three leading tokens are skipped before the direction.
            token = st.nextToken();
            token = st.nextToken();
            token = st.nextToken();

            token = st.nextToken();
            direction = Integer.parseInt(token);

            for (int c = 0; c < 8; c++) {
                token = st.nextToken();
                gain[c] = Float.parseFloat(token);
            }

        } catch (Throwable e) {
            // Any failure, such as a missing token or an unparsable number, surfaces as a
            // StatusException, and the original exception is not passed on.
            throw new StatusException();
        }
    }

    public int getDirection() {
        return direction;
    }

    public float getGain(int c) {
        return gain[c];
    }

    public String toString() {
        return "*** GainSetting ***";
    }

    private int direction;
    private float[] gain;
}
