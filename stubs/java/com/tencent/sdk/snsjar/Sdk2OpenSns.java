/*
 * Stand-in for the QQ sign-in library, a sign-in service that is not rebuilt here: requestLogin()
 * signs in at once with a fresh open id, token and secret, and the getters give that session.
 */
package com.tencent.sdk.snsjar;

import java.util.UUID;

public class Sdk2OpenSns
{
	private static final Sdk2OpenSns INSTANCE = new Sdk2OpenSns();

	private String openId;
	private String accessToken;
	private String accessTokenSecret;
	private String oidKey;

	public static Sdk2OpenSns getInstance()
	{
		return INSTANCE;
	}

	public synchronized void requestLogin()
	{
		openId = fresh();
		accessToken = fresh();
		accessTokenSecret = fresh();
		oidKey = fresh();
	}

	private static String fresh()
	{
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	public synchronized String getOpenId()
	{
		return openId;
	}

	public synchronized String getAccessToken()
	{
		return accessToken;
	}

	public synchronized String getAccessTokenSecret()
	{
		return accessTokenSecret;
	}

	public synchronized String getOidKey()
	{
		return oidKey;
	}

	/** No proxies: the stand-in's calls go straight to the server. */
	public String getProxyIpList()
	{
		return "";
	}
}
