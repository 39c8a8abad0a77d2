package ucgamesdk.util;

import com.alratia.sxll.uc.ShellConst;

/**
 * The game's settings for the UC game SDK, and the channel this build logs in through.
 */
public class UCSdkConfig
{
	public static final int cpId = 1;
	public static final int gameId = 1;
	public static final int serverId = 1;
	public static final int logLevel = 3;
	public static final boolean debugMode = false;

	public static final byte UC_SDK_MODE = ShellConst.CH_UC;
	public static final byte DJ_SDK_MODE = ShellConst.CH_DJ;

	/**
	 * Not final: it starts as ShellConst.curCh and can be switched to either mode above while
	 * running.
	 */
	public static byte chanel_flag = ShellConst.curCh;
}
