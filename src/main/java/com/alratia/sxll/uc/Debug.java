/*
 * Writes debug text and exceptions to the Android log under the "[Downloader]" tag, reports failed
 * assertions, prints heap use, and closes streams without throwing. Each feature sits behind a
 * compile-time constant, all true here.
 */
package com.alratia.sxll.uc;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class Debug
{
	private static final boolean NEED_PRINT_INFO = true;
	private static final boolean NEED_ASSERT = true;
	private static final boolean NEED_ANALYSE_MEM = true;
	private static final boolean NEED_PRINT_EXCEPTION = true;

	/**
	 * Heap in use at the previous Mem call; starting at 0 makes the first report count the whole
	 * used heap as consumed.
	 */
	private static long s_recordedMem = 0;

	public static void Println(String str)
	{
		if (NEED_PRINT_INFO)
			Log.d("[Downloader]", str);
	}

	public static void PrintException(Exception e)
	{		
		if (NEED_PRINT_EXCEPTION)
        	e.printStackTrace();		
	}
	
	public static void PrintException(String msg, Exception e)
	{
		if (NEED_PRINT_EXCEPTION)
		{
			Log.e("[Downloader]", msg);	
	        e.printStackTrace();
		}
	}

	public static void Assert(boolean expr, String errorInfo)
	{
		if (NEED_ASSERT)
		{
			// A false expression only logs errorInfo; the exception is caught right here, so the
			// caller keeps running.
			if(!expr)
			{
				try
				{
					throw new Exception(errorInfo);
				}
				catch (Exception e)
				{
					Log.e("[Downloader]", errorInfo);
				}
			}
		}
	}
	
	public static void Mem(String comment)
	{
		if (NEED_ANALYSE_MEM)
		{
			long mem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			System.out.println(comment + "    current: " + mem + "    consumed since last: " + (mem - s_recordedMem));
			s_recordedMem = mem;
		}
	}
	
	public static void close(InputStream is)
	{
		if(is != null)
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
				PrintException(e);
			}
		}
	}
	
	public static void close(OutputStream out)
	{
		if(out != null)
		{
			try
			{
				out.close();
			}
			catch (Exception e)
			{
				PrintException(e);
			}
		}
	}
}
