package com.velnevo.macro;

/**
 * The kind of product the macros drive.
 */
public enum ProductType
{
	Opal
}
