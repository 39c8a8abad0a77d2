/*
 * Stand-in for the UC game SDK, a sign-in service that is not rebuilt here: only the members the
 * launcher calls.
 */
package cn.uc.gamesdk;

public enum UCUIStyle
{
	STANDARD
}
