/*
 * Groups the six equalizer sections for one mic type and HD setting. Each section's filter index
 * matches its field order and the dispatch in IIRFilter.compute. sendEQ selects a section by that
 * index and sends its two coefficient commands through a Chat twice, once with each of two
 * prefixes.
 */
package com.velnevo.filters;

import com.velnevo.chat.Chat;
import com.velnevo.config.Param;

public class MicEQ {
    public IIRFilter LFShelf;
    public IIRFilter LFPeak;
    public IIRFilter HFPeak;
    public IIRFilter HFShelf;
    public IIRFilter LP;
    public IIRFilter LPD;

    /**
     * Every section shares the 51200 Hz rate and 27-bit scaling from Param, and differs only in
     * its filter index, 0 to 5.
     */
    public MicEQ(int type, boolean hd) {
        LFShelf = new IIRFilter(Param.SAMPLING_FREQUENCY, Param.QUANTIZATION_BIT, 0, type, hd);
        LFPeak  = new IIRFilter(Param.SAMPLING_FREQUENCY, Param.QUANTIZATION_BIT, 1, type, hd);
        HFPeak  = new IIRFilter(Param.SAMPLING_FREQUENCY, Param.QUANTIZATION_BIT, 2, type, hd);
        HFShelf = new IIRFilter(Param.SAMPLING_FREQUENCY, Param.QUANTIZATION_BIT, 3, type, hd);
        LP      = new IIRFilter(Param.SAMPLING_FREQUENCY, Param.QUANTIZATION_BIT, 4, type, hd);
        LPD     = new IIRFilter(Param.SAMPLING_FREQUENCY, Param.QUANTIZATION_BIT, 5, type, hd);
    }

    public void sendEQ(Chat c, int filtnum) {
        IIRFilter filt;
        // Any index outside 0 to 5 returns without sending anything.
        switch (filtnum) {
            case 0:
                filt = LFShelf;
                break;
            case 1:
                filt = LFPeak;
                break;
            case 2:
                filt = HFPeak;
                break;
            case 3:
                filt = HFShelf;
                break;
            case 4:
                filt = LP;
                break;
            case 5:
                filt = LPD;
                break;
            default:
                return;
        }
        // For each prefix the A command goes out before the B command. A section never passed to
        // compute sends all-zero coefficients.
        c.sendCommand("bb1 "+filt.buildDSPCommandA());
        c.sendCommand("bb1 "+filt.buildDSPCommandB());
        c.sendCommand("bb3 "+filt.buildDSPCommandA());
        c.sendCommand("bb3 "+filt.buildDSPCommandB());
    }
}
