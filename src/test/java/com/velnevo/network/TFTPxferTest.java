package com.velnevo.network;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * A TFTP upload to a box stand-in address where no TFTP server answers.
 */
public class TFTPxferTest
{
	@Test(timeout = 60000)
	public void anUnansweredUploadFailsWithinAMinute() throws Exception
	{
		try
		{
			new TFTPxfer("127.0.0.5").put("fw.bin", new ByteArrayInputStream(new byte[10]));
			fail("the upload was taken for done");
		}
		catch (IOException expected)
		{
		}
	}
}
