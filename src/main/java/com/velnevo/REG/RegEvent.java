package com.velnevo.REG;

/**
 * A register report of the docking station: "{ REG <type> <index> <value...> }".
 */
public class RegEvent
{
	public enum DataType { STRING }

	public RegEvent(DataType type, int index, String[] values)
	{
		this.type = type;
		this.index = index;
		this.values = values;
	}

	/** The n-th value of the report, from 0. */
	public String getString(int n)
	{
		return values[n];
	}

	public String toString()
	{
		return "REG " + type + " " + index + " " + String.join(" ", values);
	}

	private DataType type;
	private int index;
	private String[] values;
}
