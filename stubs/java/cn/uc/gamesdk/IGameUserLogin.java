/*
 * Stand-in for the UC game SDK, a sign-in service that is not rebuilt here: only the members the
 * launcher calls.
 */
package cn.uc.gamesdk;

public interface IGameUserLogin
{
	GameUserLoginResult process(String userName, String passWord);
}
