/*
 * Lists the five supported serial baud rates, each carrying its bits-per-second number. toString
 * prints only that number, and byValue maps a number back to its constant.
 */
package com.velnevo.external;

public enum BaudRate
{
    BaudRate_9600(9600),
    BaudRate_19200(19200),
    BaudRate_38400(38400),
    BaudRate_57600(57600),
    BaudRate_115200(115200);
    public final int value;

    BaudRate(int value) {
        this.value = value;
    }

    public String toString() {
        return Integer.toString(value);
    }
    
    /**
     * @return the baud rate with the given value, or 115200 if none matches
     */
    public static BaudRate byValue(final int value) {
        // This is a linear scan over the constants. byValue(4800) matches none of them and falls
        // through to BaudRate_115200.
        BaudRate result = null;
        for (final BaudRate s : BaudRate.values()) {
            if (s.value == value) {
                result = s;
                break;
            }
        }

        if (null == result) {
            result = BaudRate_115200;
        }
        return result;
    }
}
