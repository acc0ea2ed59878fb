package com.velnevo;

/**
 * The products this panel drives, by the name shown to the user.
 */
public class Products
{
	public enum ProductCode
	{
		HD_DUAL("HD Dual");

		private final String title;

		private ProductCode(String title)
		{
			this.title = title;
		}

		/** The name shown to the user, e.g. as a tab title. */
		public String toString()
		{
			return title;
		}
	}
}
