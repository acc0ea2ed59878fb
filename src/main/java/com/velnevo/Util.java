package com.velnevo;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * Shared helpers for preferences, stream copying, slider/gain conversion, rounding and Q-format
 * fixed-point values.
 */
public class Util {

    public static Logger theLogger = Logger.getLogger(Util.class.getName());

    static public void commit(Preferences myPreferences, String key, String value) {
        try {
            myPreferences.put(key, value);
            // Flush writes the value to the backing store right away; a failure is logged and not
            // rethrown, so callers cannot tell that it failed.
            myPreferences.flush();
        } catch (BackingStoreException ex) {
            theLogger.error("Cannot save preference", ex);
        }
    }

    /**
     * The last character is read as a digit, plus 10 if the character before it is '1': "ch7"
     * gives 7 and "ch12" gives 12. An empty name throws ArrayIndexOutOfBoundsException.
     */
    public static int getChannel(String name) {
        byte[] b = name.getBytes();
        int n = b[b.length - 1] - 48; // '0'

        if ((b.length >= 2) && (b[b.length - 2] == '1')) {
            n += 10;
        }

        return n;
    }
    // ------------------------------------------------------------
    // Copy input stream to output stream 
    // ------------------------------------------------------------

    public static void copyStream(InputStream fis, FileOutputStream fos) throws Exception {
        byte[] buf = new byte[1024];
        int i = 0;
        try {
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } finally {
            // Both streams are closed, also when read or write throws.
            fis.close();
            fos.close();
        }
    }
    public static final int COMMAND_MULTIPLIER = 16;

    /**
     * Convert from reves slider value to gain (float) value. Div by 16
     *
     * @param n slider value
     * @return gain value as float
     */
    public static float getGain(int n) {
        float g = (float) n;
        g /= COMMAND_MULTIPLIER;
        return g;
    }

    /**
     * The cast truncates toward zero: 1.55f * 16 = 24.8 gives 24.
     */
    public static int getSliderValue(float g) {
        return (int) (g * COMMAND_MULTIPLIER);
    }

    public static double round(double val, int places) {
        // With places = 2, 3.14159 becomes 314.159, rounds to 314 and returns 3.14.
        long factor = (long) Math.pow(10, places);

        // Shift the decimal the correct number of places
        // to the right.
        val = val * factor;

        // Round to the nearest integer.
        long tmp = Math.round(val);

        // Shift the decimal the correct number of places
        // back to the left.
        return (double) tmp / factor;
    }

    public static float round(float val, int places) {
        return (float) round((double) val, places);
    }

    /** Compute Q16 constant */
    static public int QCONST16(float f, int bits) {
        // The value is f * 2^bits plus 0.5, then truncated: f = 0.5 with bits = 16 gives 32768.
        return (int) (.5 + f * (1 << (bits)));
    }

    /**
     * This is the inverse of QCONST16: 32768 with bits = 16 gives 0.5.
     */
    static public float Q2F(int n, int bits) {
        return (float) n / (float) (1 << bits);
    }

    static public String formatFloat(float f, int digit) {
        return Float.toString(round(f, digit));
    }
}
