/*
 * Stand-in for the UC game SDK, a sign-in service that is not rebuilt here: only the members the
 * launcher calls.
 */
package cn.uc.gamesdk;

public interface UCCallbackListener<T>
{
	void callback(int code, T msg);
}
