package com.velnevo.dect;

/**
 * A carriers mask: 8 hex digits, one bit per carrier.
 */
public class Mask
{
	public Mask(String mask) throws BadMask_Exception
	{
		if (mask == null || !mask.matches("[0-9a-fA-F]{8}")) {
			throw new BadMask_Exception(mask);
		}
		this.mask = mask;
	}

	/** Same digits, whatever their case. */
	public boolean equal(Mask m)
	{
		return m != null && mask.equalsIgnoreCase(m.mask);
	}

	public String toString()
	{
		return mask;
	}

	private final String mask;
}
