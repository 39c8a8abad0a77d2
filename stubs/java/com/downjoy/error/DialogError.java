/*
 * Stand-in for the Downjoy SDK, a sign-in service that is not rebuilt here: only the members the
 * launcher calls.
 */
package com.downjoy.error;

public class DialogError extends Exception
{
	public DialogError(String message)
	{
		super(message);
	}
}
