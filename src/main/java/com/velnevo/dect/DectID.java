package com.velnevo.dect;

/**
 * A DECT identity of 5 bytes, written as 10 hex digits ("0123456789"). Two identities are equal
 * when they are of the same kind and have the same digits, whatever their case.
 */
public abstract class DectID
{
	protected DectID(String id) throws BadDectID_Exception
	{
		if (id == null || !id.matches("[0-9a-fA-F]{10}")) {
			throw new BadDectID_Exception(id);
		}
		this.id = id;
	}

	/** The bytes as "0x01 0x23 0x45 0x67 0x89". */
	public String getHexByte()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < id.length(); i += 2) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append("0x").append(id, i, i + 2);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass() && id.equalsIgnoreCase(((DectID) o).id);
	}

	@Override
	public int hashCode()
	{
		return id.toUpperCase().hashCode();
	}

	@Override
	public String toString()
	{
		return id;
	}

	private final String id;
}
