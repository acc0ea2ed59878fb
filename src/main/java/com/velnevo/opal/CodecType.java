/*
 * Maps numeric codec identifiers to named constants.
 */
package com.velnevo.opal;

public enum CodecType {
    Codec_CELT(0x01),
    Codec_G722(0x07),
    Codec_Unknown(-1);

    CodecType(int v) { value = v; }
    public final int value;

    /**
     * Scans all constants linearly. Any unmatched value, such as 5, yields Codec_Unknown rather
     * than null.
     */
    public static CodecType byValue(int value)
    {
        CodecType result = null;
        for (CodecType s: CodecType.values())
        {
            if (s.value == value) {
                result = s;
                break;
            }
        }
        if (result == null)
            result = Codec_Unknown;
        return result;
    }
}
