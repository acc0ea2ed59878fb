/*
 * Designs second-order IIR equalizer sections and turns them into text commands. compute picks a
 * design from FilterNumber: low shelf, peaking, high shelf or low pass. Each design writes
 * floating-point coefficients normalized so a0 is 1, then scales them by 2^Bit into the integer
 * fields that the command builders format. compute records the last Fc, Q and Gain and skips the
 * work, returning false, when called again with the same values. Static helpers pack a frequency
 * into one byte and unpack it again.
 */
package com.velnevo.filters;

public class IIRFilter {

    // Fixed-point and floating-point filter coefficients
    private int B0, B1, B2, A1, A2;
    /**
     * These hold the floating-point coefficients, already divided by a0, so the leading
     * denominator term is an implicit 1 and is never sent.
     */
    private double b0, b1, b2, a1, a2;


    /**
     * Fc, Q and Gain record the last applied parameters and start at 0. A first compute(0, 0, 0)
     * therefore returns false and leaves every coefficient at 0.
     */
    public int Fc;
    public float Q;
    /**
     * Stored as a float, so Math.PI * Fc / Fs is a floating-point division even though Fc is an
     * int.
     */
    private float Fs;
    public float Gain;
    private int Bit, MicType , FilterNumber ;
    private boolean HD;

    // Constructor with arguments
    public IIRFilter(int Fs, int Bit, int FilterNumber, int MicType, boolean HD) {
        this.Fs = Fs;
        this.Bit = Bit;
        this.HD = HD;
        this.MicType = MicType;
        this.FilterNumber = FilterNumber;
    }
    
    public String buildDSPCommandA() {
        // Sends MicType minus one, the filter index, then A2 before A1. All values are 0 until
        // some compute call has filled the coefficients.
        return String.format("dsp_cmd E+ %d %d %d %d",MicType - 1, FilterNumber, A2, A1);
    }

    public String buildDSPCommandB() {
        // This command carries no mic or filter index, so it is sent right after the matching A
        // command, as MicEQ.sendEQ does.
        return String.format("dsp_cmd E %d %d %d",B2, B1, B0);
    }
    public String buildSaveCommand() {
        // Gain and Q are sent in rounded tenths: Gain -3.25 gives Math.round(-32.5) = -32, and Q
        // 0.707 gives 7. HD is sent as 1 or 0.
        return String.format("eqz %d %d %d %d %d %d", MicType-1, FilterNumber, (HD?1:0), Fc, Math.round(Gain*10.0), Math.round(Q*10.0));
    }

    /**
     * Frequencies 1 to 127 are sent as is. 128 to 6300 map to 128 plus hundreds, so 1000 becomes
     * 138. From 6301 up, the map is 192 plus units of 500, capped at 22000, so 10000 becomes 212.
     * Zero or negative input gives 0.
     */
    public static int FreqtoByte(int freq) {
        if (0 < freq && freq < 128) {
            return freq;
        } else if ( 128 <= freq && freq <= 6300) {
            return 128+Math.round(freq/100F);
        } else if (6301 <= freq) {
            if (freq > 22000) freq = 22000;
            return 192+Math.round(freq/500F);
        } else {
            return 0;
        }
    }
    /**
     * This inverts FreqtoByte. A clear top bit returns the byte itself. Top bits 10 multiply the
     * low six bits by 100, so 138 gives 1000. Top bits 11 multiply them by 500, capped at 22000,
     * so 212 gives 10000.
     */
    public static int BytetoFreq(int bite) {
        boolean M = (bite & 0x80) == 0x80;
        boolean S = (bite & 0x40) == 0x40;

        if (!M) {
            return bite;
        } else if (M && !S) {
            return (bite & 0x3F)*100;
        } else if (M && S) {
            int retval = (bite & 0x3F)*500;
            if (retval > 22000) retval = 22000;
            return retval;
        } else {
            return 0;
        }
    }


    /**
     * Without a gain argument, Gain is 0. That gives flat shelving and peaking sections and a
     * unity-gain low pass.
     */
    public boolean compute(int Fc, float Q) {
        return compute(Fc,Q,0);
    }
    
    public boolean compute(int Fc, float Q,float Gain) {
        // The result tells the caller whether anything new was applied. Only a change in at least
        // one of the three parameters triggers a recompute.
        if(Fc != this.Fc || Q != this.Q || Gain != this.Gain) {
        } else {
            return false;
        }
        
        // Indices 0 to 5 match the MicEQ fields in order. Both 4 and 5 use the low-pass design,
        // and other values compute nothing.
        switch (FilterNumber)
        {
            case 0:
                computeLFShelving(Fc, Q, Gain);
                break;
            case 1:
                computeLFPeaking(Fc, Q, Gain);
                break;
            case 2:
                computeHFPeaking(Fc, Q, Gain);
                break;
            case 3:
                computeHFShelving(Fc, Q, Gain);
                break;
            case 4:
                computeLowPass(Fc, Q, Gain);
                break;
            case 5:
                computeLowPass(Fc, Q, Gain);
                break;
            default:
                break;
        }
        return true;
    }
    
    // LF shelving
    private void computeLFShelving(int Fc, float Q, float Gain) {


        // K prewarps Fc for the bilinear transform and needs Fc below Fs / 2. Gain is in dB: 6 dB
        // and -6 dB both give V0 of about 2.0; the sign of Gain picks the boost or cut form. root2
        // is 1/Q, so Q must not be 0.
        double K = Math.tan(Math.PI * Fc / Fs);
        double V0 = Math.pow(10, Math.abs(Gain) / 20);
        double root2 = 1 / (double) Q;
        // The parameters are stored before any coefficient is computed, so the next identical call
        // is skipped.
        this.Fc = Fc;
        this.Q = Q;
        this.Gain = Gain;

        // At zero gain the section passes input through unchanged: B0 becomes 2^27 and every other
        // coefficient is 0.
        if(Gain == 0) {
            b0 = 1;
            b1 = 0;
            b2 = 0;
            a1 = 0;
            a2 = 0;
        } else if (Gain > 0) {
            // In the boost form every term is divided by the same denominator, which is what makes
            // a0 equal 1. V0 appears only in the numerator.
            b0 = (1 + Math.sqrt(V0) * root2 * K + V0 * Math.pow(K, 2))
                    / (1 + root2 * K + Math.pow(K, 2));

            b1 = (2 * (V0 * Math.pow(K, 2) - 1))
                    / (1 + root2 * K + Math.pow(K, 2));

            b2 = (1 - Math.sqrt(V0) * root2 * K + V0 * Math.pow(K, 2))
                    / (1 + root2 * K + Math.pow(K, 2));

            a1 = (2 * (Math.pow(K, 2) - 1))
                    / (1 + root2 * K + Math.pow(K, 2));

            a2 = (1 - root2 * K + Math.pow(K, 2))
                    / (1 + root2 * K + Math.pow(K, 2));
        } else {
            // The cut form swaps the boost polynomials, putting V0 in the denominator, so a cut of
            // -6 dB inverts a +6 dB boost.
            b0 = (1 + root2 * K + Math.pow(K, 2))
                    / (1 + root2 * Math.sqrt(V0) * K + V0 * Math.pow(K, 2));

            b1 = (2 * (Math.pow(K, 2) - 1))
                    / (1 + root2 * Math.sqrt(V0) * K + V0 * Math.pow(K, 2));

            b2 = (1 - root2 * K + Math.pow(K, 2))
                    / (1 + root2 * Math.sqrt(V0) * K + V0 * Math.pow(K, 2));

            a1 = (2 * (V0 * Math.pow(K, 2) - 1))
                    / (1 + root2 * Math.sqrt(V0) * K + V0 * Math.pow(K, 2));

            a2 = (1 - root2 * Math.sqrt(V0) * K + V0 * Math.pow(K, 2))
                    / (1 + root2 * Math.sqrt(V0) * K + V0 * Math.pow(K, 2));
        }
        convertCoefficientsToFixedPoint();
    }

    /**
     * Q is a boxed Float, so a direct caller passing null gets a NullPointerException when alpha
     * is computed. Worked example with Gain 0, Fc 12800 and Q 0.707: omega is pi/2, cos is 0, and
     * alpha is about 0.707. That gives b0 about 0.293, b1 about 0.586, a1 = 0 and a2 about 0.172,
     * for a DC gain of about 1.
     */
    public void computeLowPass(int Fc, Float Q, float Gain) {
        double omega = 2*Math.PI*Fc/Fs;
        double sin = Math.sin(omega);
        double cos = Math.cos(omega);
        double alpha = sin / (2*Q);
        this.Fc = Fc;
        this.Q = Q;
        this.Gain = Gain;
        
        // Unlike the shelving designs, Gain is not made absolute here, so a negative gain lowers
        // the passband level.
        double V0 = Math.pow(10, Gain / 20);
        // Dividing by V0 inside a0 multiplies only the b terms by the gain. a1 and a2 are divided
        // by 1 + alpha directly.
        double a0 = (1 + alpha) / V0;
        b0 = (1 - cos)/2 / a0;
        b1 = (1 - cos) / a0;
        b2 = b0;
        a1 = -2*cos / (1 + alpha);
        a2 = (1 - alpha) / (1 + alpha);

        convertCoefficientsToFixedPoint();
    }

    private void computeHFShelving(int Fc, float Q, float Gain) {

        double K = Math.tan(Math.PI * Fc / Fs);
        double V0 = Math.pow(10, Math.abs(Gain) / 20);
        double root2 =  1 / (double) Q;
        this.Fc = Fc;
        this.Q = Q;
        this.Gain = Gain;

        if(Gain == 0) {
            b0 = 1;
            b1 = 0;
            b2 = 0;
            a1 = 0;
            a2 = 0;
        } else if (Gain > 0) {
            // In the high-shelf boost, V0 weights the constant terms instead of the K-squared
            // terms, which moves the boost to high frequencies.
            b0 = (V0 + root2 * Math.sqrt(V0) * K + Math.pow(K, 2))
                    / (1 + root2 * K + Math.pow(K, 2));

            b1 = (2 * (Math.pow(K, 2) - V0))
                    / (1 + root2 * K + Math.pow(K, 2));

            b2 = (V0 - root2 * Math.sqrt(V0) * K + Math.pow(K, 2))
                    / (1 + root2 * K + Math.pow(K, 2));

            a1 = (2 * (Math.pow(K, 2) - 1))
                    / (1 + root2 * K + Math.pow(K, 2));

            a2 = (1 - root2 * K + Math.pow(K, 2))
                    / (1 + root2 * K + Math.pow(K, 2));
        } else {
            b0 = (1 + root2 * K + Math.pow(K, 2))
                    / (V0 + root2 * Math.sqrt(V0) * K + Math.pow(K, 2));

            b1 = (2 * (Math.pow(K, 2) - 1))
                    / (V0 + root2 * Math.sqrt(V0) * K + Math.pow(K, 2));

            b2 = (1 - root2 * K + Math.pow(K, 2))
                    / (V0 + root2 * Math.sqrt(V0) * K + Math.pow(K, 2));

            // Both denominators here are (V0 + root2*sqrt(V0)*K + K^2) / V0, and the V0 in the
            // numerators cancels it, so a1 and a2 share the same a0 normalization as the b terms.
            a1 = (2 * (Math.pow(K, 2) / V0 - 1))
                    / (1 + root2 / Math.sqrt(V0) * K + Math.pow(K, 2) / V0);

            a2 = (1 - root2 / Math.sqrt(V0) * K + Math.pow(K, 2) / V0)
                    / (1 + root2 / Math.sqrt(V0) * K + Math.pow(K, 2) / V0);
        }
        convertCoefficientsToFixedPoint();
    }

    private void computeLFPeaking(int Fc, float Q, float Gain) {
        double K = Math.tan(Math.PI * Fc / Fs);
        double V0 = Math.pow(10, Gain / 20);
        this.Fc = Fc;
        this.Q = Q;
        this.Gain = Gain;
        // A cut is turned into the reciprocal, so V0 is at least 1 in both branches. Gain -6 gives
        // about 0.501, which becomes about 1.995.
        if (V0 < 1) V0 = 1/V0;

        if (Gain > 0) {
            b0 = (1 + V0 / Q * K + Math.pow(K, 2))
                    / (1 + 1 / Q * K + Math.pow(K, 2));

            b1 = (2 * (Math.pow(K, 2) - 1))
                    / (1 + 1 / Q * K + Math.pow(K, 2));

            b2 = (1 - V0 / Q * K + Math.pow(K, 2))
                    / (1 + 1 / Q * K + Math.pow(K, 2));

            // The K^2 - 1 term is the same in numerator and denominator, so a1 always equals b1.
            // At Gain 0 the else branch makes b0 = 1 and b2 = a2, a flat response.
            a1 = b1;

            a2 = (1 - 1 / Q * K + Math.pow(K, 2))
                    / (1 + 1 / Q * K + Math.pow(K, 2));
        } else {
            b0 = (1 + 1 / Q * K + Math.pow(K, 2))
                    / (1 + V0 / Q * K + Math.pow(K, 2));

            b1 = (2 * (Math.pow(K, 2) - 1))
                    / (1 + V0 / Q * K + Math.pow(K, 2));

            b2 = (1 - 1 / Q * K + Math.pow(K, 2))
                    / (1 + V0 / Q * K + Math.pow(K, 2));
            a1 = b1;

            a2 = (1 - V0 / Q * K + Math.pow(K, 2))
                    / (1 + V0 / Q * K + Math.pow(K, 2));
        }
        convertCoefficientsToFixedPoint();
    }

    // HF peaking uses the same design as LF peaking
    private void computeHFPeaking(int Fc, float Q, float Gain) {
        computeLFPeaking(Fc, Q, Gain);
    }

    private void convertCoefficientsToFixedPoint() {
        // Math.round returns a long, and the int cast keeps only its low 32 bits. For example, b0
        // = 1.0 becomes 134217728 and a1 = -1.5 becomes -201326592.
        B0 = (int)Math.round(b0 * Math.pow(2F, Bit));
        B1 = (int)Math.round(b1 * Math.pow(2F, Bit));
        B2 = (int)Math.round(b2 * Math.pow(2F, Bit));
        A1 = (int)Math.round(a1 * Math.pow(2F, Bit));
        A2 = (int)Math.round(a2 * Math.pow(2F, Bit));
    }
}
