package com.alratia.sxll.uc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Tools
{
	/**
	 * Creates the file, and its parent folders, when it is not there yet.
	 */
	public static boolean createFile(String path)
	{
		try
		{
			File file = new File(path);
			File parent = file.getParentFile();
			// parent is null for a bare file name. A failed mkdirs is not checked here, so
			// createNewFile throws and false comes back.
			if (parent != null && !parent.exists())
				parent.mkdirs();
			// A file that already exists counts as success, so copy() overwrites it.
			return file.exists() || file.createNewFile();
		}
		catch (Exception e)
		{
			Debug.PrintException(e);
			return false;
		}
	}

	/**
	 * Writes what is left of the stream into the file; the stream stays open, so a zip stream
	 * can go on to its next entry.
	 */
	public static void copy(InputStream is, String path) throws Exception
	{
		// Its result is ignored; if the file can't be made, FileOutputStream throws instead.
		createFile(path);
		OutputStream os = new FileOutputStream(path);
		try
		{
			byte[] buf = new byte[8 * 1024];
			int numread;
			while ((numread = is.read(buf)) != -1)
				os.write(buf, 0, numread);
			os.flush();
		}
		finally
		{
			os.close();
		}
	}

	/**
	 * Downloads the url into the file.
	 * @return true when the server answered 200 and the whole body was saved
	 */
	public static boolean _copyServerFile(String url, String path)
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(30 * 1000);
			// Any status but 200 fails without touching the file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Debug.Println("[warning]: " + url + " answered " + conn.getResponseCode() + ", in Tools._copyServerFile().");
				return false;
			}

			is = conn.getInputStream();
			// A read that fails midway throws from here and leaves a partial file behind.
			copy(is, path);
			return true;
		}
		catch (Exception e)
		{
			Debug.PrintException("[error]: Error on download " + url + ", in Tools._copyServerFile().", e);
			return false;
		}
		finally
		{
			Debug.close(is);
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Encodes each part of a relative path for a URL, keeping the slashes between them.
	 */
	public static String toUrl(String path)
	{
		StringBuilder sb = new StringBuilder();
		// Limit -1 keeps empty parts, so "a//b/" keeps all its slashes.
		String[] parts = path.split("/", -1);
		try
		{
			for (int i = 0; i < parts.length; i++)
			{
				if (i > 0)
					sb.append('/');
				// URLEncoder writes a space as +, which a path does not read as a space: "my
				// file.png" -> "my%20file.png".
				sb.append(URLEncoder.encode(parts[i], "UTF-8").replace("+", "%20"));
			}
		}
		catch (Exception e)
		{
			// Only an unknown charset can land here, and UTF-8 is always supported.
			Debug.PrintException(e);
		}
		return sb.toString();
	}

	public static void _wait(long ms)
	{
		try
		{
			// An interrupt ends the wait early and is only logged; the thread's interrupt flag
			// stays cleared.
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Debug.PrintException(e);
		}
	}
}
