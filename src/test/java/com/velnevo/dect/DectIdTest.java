/*
 * Checks that RFPI and IPUI identifiers take exactly ten hex digits and masks exactly eight, that
 * letter case does not affect equality, and that any other text is refused with the class's own
 * exception.
 */
package com.velnevo.dect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DectIdTest
{
	@Test
	public void idsTakeTenHexDigits() throws Exception
	{
		RFPI rfpi = new RFPI("0123456789");
		assertEquals("0x01 0x23 0x45 0x67 0x89", rfpi.getHexByte());
		assertTrue(new IPUI("00ab12cd34").equals(new IPUI("00AB12CD34")));
		// An IPUI never equals an RFPI, even one with the same digits.
		assertFalse(new IPUI("0123456789").equals(rfpi));
		// Nine digits, eleven digits, a non-hex digit and null are each refused.
		for (String bad : new String[] { "012345678", "01234567890", "012345678g", null })
		{
			try
			{
				new IPUI(bad);
				fail(bad);
			}
			catch (BadDectID_Exception expected)
			{
			}
		}
	}

	@Test
	public void masksTakeEightHexDigits() throws Exception
	{
		assertTrue(new Mask("000003ff").equal(new Mask("000003FF")));
		assertFalse(new Mask("000003FF").equal(new Mask("000001FF")));
		// Too short, too long, or a space inside are each refused.
		for (String bad : new String[] { "3FF", "000003FF0", "0000 3FF" })
		{
			try
			{
				new Mask(bad);
				fail(bad);
			}
			catch (BadMask_Exception expected)
			{
			}
		}
	}
}
