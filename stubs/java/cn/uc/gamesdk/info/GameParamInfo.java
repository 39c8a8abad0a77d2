/*
 * Stand-in for the UC game SDK, a sign-in service that is not rebuilt here: only the members the
 * launcher calls.
 */
package cn.uc.gamesdk.info;

public class GameParamInfo
{
	private int cpId;
	private int gameId;
	private int serverId;

	public void setCpId(int cpId)
	{
		this.cpId = cpId;
	}

	public void setGameId(int gameId)
	{
		this.gameId = gameId;
	}

	public void setServerId(int serverId)
	{
		this.serverId = serverId;
	}
}
