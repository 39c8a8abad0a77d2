package com.alratia.sxll.uc;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5
{
	/**
	 * @return the MD5 of the file in lower-case hex, or "" when it can't be read
	 */
	public static String md5sum(String path)
	{
		InputStream is = null;
		try
		{
			is = new FileInputStream(path);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8 * 1024];
			int numread;
			while ((numread = is.read(buf)) != -1)
				digest.update(buf, 0, numread);

			StringBuilder sb = new StringBuilder();
			// b & 0xff keeps a negative byte to two digits, and %02x pads, so the 16 bytes always
			// give 32 characters.
			for (byte b : digest.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (Exception e)
		{
			Debug.PrintException(e);
			return "";
		}
		finally
		{
			// Runs on every path, the failing one too; is stays null when the open itself threw.
			Debug.close(is);
		}
	}
}
