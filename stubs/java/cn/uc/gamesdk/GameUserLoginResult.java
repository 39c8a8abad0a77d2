/*
 * Stand-in for the UC game SDK, a sign-in service that is not rebuilt here: only the members the
 * launcher calls.
 */
package cn.uc.gamesdk;

public class GameUserLoginResult
{
	private int loginResult;
	private String sid;

	public void setLoginResult(int loginResult)
	{
		this.loginResult = loginResult;
	}

	public void setSid(String sid)
	{
		this.sid = sid;
	}
}
