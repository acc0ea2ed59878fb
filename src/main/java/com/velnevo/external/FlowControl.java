package com.velnevo.external;

/**
 * Numeric codes 0, 1 and 2 are what byValue matches.
 */
public enum FlowControl
{
    None(0),
    XonXoff(1),
    Hardware(2);

    public final int value;

    FlowControl(int value){
        this.value = value;
    }

    /**
     * @return the flow control with the given value, or None if none matches
     */
    public static FlowControl byValue(final int value) {
        // Unknown codes fall back to None; null is never returned.
        FlowControl result = null;
        for (final FlowControl s : FlowControl.values()) {
            if (s.value == value) {
                result = s;
                break;
            }
        }

        if (null == result) {
            result = None;
        }
        return result;
    }
}
