/*
 * Stand-in for the Downjoy SDK, a sign-in service that is not rebuilt here: only the members the
 * launcher calls.
 */
package com.downjoy.error;

public class DownjoyError extends Exception
{
	public DownjoyError(String message)
	{
		super(message);
	}
}
