package com.velnevo.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnevo.config.Param;

import org.junit.Test;

/**
 * Filter responses worked out from the fixed-point coefficients the DSP commands carry.
 */
public class IIRFilterTest
{
	@Test
	public void shelvesCutWithANegativeGain()
	{
		// -6 dB halves the LF shelf at DC and the HF shelf at Nyquist
		assertEquals(0.5, gain(filter(0, 1000, -6), 1), 0.01);
		assertEquals(0.5, gain(filter(3, 5000, -6), -1), 0.01);
	}

	@Test
	public void lowPassGainScalesOnlyThePassBand()
	{
		double[] c = filter(4, 1000, 6);
		assertEquals(Math.pow(10, 6 / 20.0), gain(c, 1), 0.01);
		// complex poles sit at radius sqrt(a2): inside the unit circle
		assertTrue(String.valueOf(c[4]), c[4] < 1);
	}

	/** b0, b1, b2, a1, a2 of the filter, from its two DSP commands */
	private static double[] filter(int number, int fc, float gain)
	{
		IIRFilter f = new IIRFilter(Param.SAMPLING_FREQUENCY, Param.QUANTIZATION_BIT, number, 1, false);
		f.compute(fc, 0.707f, gain);
		String[] a = f.buildDSPCommandA().split(" ");
		String[] b = f.buildDSPCommandB().split(" ");
		double one = Math.pow(2, Param.QUANTIZATION_BIT);
		return new double[] { Integer.parseInt(b[4]) / one, Integer.parseInt(b[3]) / one, Integer.parseInt(b[2]) / one,
				Integer.parseInt(a[5]) / one, Integer.parseInt(a[4]) / one };
	}

	/** The response at z = 1 (DC) or z = -1 (Nyquist) */
	private static double gain(double[] c, int z)
	{
		return (c[0] + c[1] * z + c[2]) / (1 + c[3] * z + c[4]);
	}
}
