package com.velnevo;

/**
 * The mic's processors and the code that the docking station sends to a mic at reset.
 *
 * The vendor's reset and boot loader images are not in this repository: the arrays below are
 * short blank placeholders of the same kind (bytes, sent as they are by FileDownloader).
 */
public class Sitel
{
	public enum Processor { Sitel_14441, Sitel_14480, Sitel_Unknown }

	/** Placeholder for the reset image (not in the repository). */
	private static final int[] RESET_CODE = { 0x00, 0x00, 0x00, 0x00 };

	/** Placeholder for the boot loader image (not in the repository). */
	private static final int[] BOOT_LOADER_CODE = { 0x00, 0x00, 0x00, 0x00 };

	public int[] getResetCode()
	{
		return RESET_CODE.clone();
	}

	public int[] getBootLoaderCode()
	{
		return BOOT_LOADER_CODE.clone();
	}
}
