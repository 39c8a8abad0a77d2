/*
 * Stand-in for the UC game SDK, a sign-in service that is not rebuilt here: only the members the
 * launcher calls.
 */
package cn.uc.gamesdk;

import android.content.Context;

import cn.uc.gamesdk.info.GameParamInfo;

import java.util.UUID;

public class UCGameSDK
{
	public static final int CODE_SUCCESS = 0;
	public static final int CODE_NOT_INIT = -10;

	private static final UCGameSDK SDK = new UCGameSDK();

	private GameParamInfo gameParamInfo;
	private String sid = "";

	public static UCGameSDK defaultSDK()
	{
		return SDK;
	}

	public void setUIStyle(UCUIStyle style)
	{
	}

	/** Keeps the game's parameters and answers 0. */
	public void initSDK(Context context, int logLevel, boolean debugMode, GameParamInfo gpi,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		if (listener == null)
			throw new UCCallbackListenerNullException();
		gameParamInfo = gpi;
		listener.callback(CODE_SUCCESS, "init succeeded");
	}

	/** Signs the player in with a fresh sid, or answers -10 before initSDK. */
	public void login(Context context, UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		if (listener == null)
			throw new UCCallbackListenerNullException();
		if (gameParamInfo == null)
		{
			listener.callback(CODE_NOT_INIT, "not initialised");
			return;
		}
		sid = UUID.randomUUID().toString();
		listener.callback(CODE_SUCCESS, "login succeeded");
	}

	public void login(Context context, UCCallbackListener<String> listener, IGameUserLogin gameUserLogin,
			String gameAccountTitle) throws UCCallbackListenerNullException
	{
		login(context, listener);
	}

	public String getSid()
	{
		return sid;
	}
}
