/*
 * Keeps, in one lazily created shared instance, the resource paths and URLs, a version number, a
 * login flag and five ConfigFile4Asset tables that other code reads and replaces. getInstance
 * builds the object on its first call and returns that same object afterwards, so every caller
 * sees the same fields. The local, bundled and server tables can be swapped whole through setters,
 * while the two update tables have only getters, so callers change their contents in place.
 * Nothing here loads or saves the tables; the name constants give the file names the config files
 * use.
 */
package com.alratia.sxll.uc;

public class DataManager 
{
	/**
	 * CHANNEL matches the second channel constant below, both 2.
	 */
	public static final int CHANNEL = 2;	// 渠道号
	public static final int CHANNEL_QQ_HALL = 1;
	public static final int CHANNEL_QQ_ALONE = 2;
	
	public static final String LOCAL_CFG_NAME = "res_local.cfg";							// 本地资源配置文件名
	public static final String SERVER_CFG_NAME = "res_server.cfg";							// 服务器资源配置文件名
	public static final String ANDROID_CFG_NAME = "res_assets.cfg";							// 包内资源配置文件名
	public static final String KEEP_ME_NAME = "keepme";									// 保留标记文件名
	public static final String INDEX_HTML_NAME = "index.html";								// 从哪个页面进入游戏
	
	private static DataManager s_instance = null;
  
	/**
	 * Strings start empty rather than null, so callers can concatenate or compare before any
	 * setter runs.
	 */
	private String resRootPath = "";	// 资源的本地存放路径
	private String resRootUrl = "";		// 资源的服务器存放路径
	private String gameUrl = "";	    // 游戏页面的url
  private int version = 0;        // 记录当前更新的版本号
  private boolean loginSuc = false; // 是否已经登录服务器
  private String indexHtmlUrl = "";

	/**
	 * Each table starts empty and is filled only by callers.
	 */
	private ConfigFile4Asset localConfigFile = new ConfigFile4Asset();	// 记录游戏本地资源信息
	private ConfigFile4Asset androidConfigFile = new ConfigFile4Asset();// 记录游戏初始包中预置的资源信息
	private ConfigFile4Asset serverConfigFile = new ConfigFile4Asset();	// 记录服务器端的资源信息
	private ConfigFile4Asset backUpdateConfigFile = new ConfigFile4Asset(); // 后台更新需下载的配置文件
	private ConfigFile4Asset frontUpdateConfigFile = new ConfigFile4Asset(); // 前台更新需下载的配置文件

	private DataManager()
	{
	}

	public static DataManager getInstance()
	{
		if(s_instance == null)
			s_instance = new DataManager();
		
		return s_instance;
	}

	public String getGameUrl() 
	{
		return gameUrl;
	}

	public void setGameUrl(String gameUrl) 
	{
	    this.gameUrl = gameUrl;
	}

	public String getResRootUrl() 
	{
	    return resRootUrl;
	}

	public void setResRootUrl(String resRootUrl) 
	{
		this.resRootUrl = resRootUrl;
	}

	public String getResRootPath() 
	{
		return resRootPath;
	}

	public void setResRootPath(String resRootPath) 
	{
		this.resRootPath = resRootPath;
	}

	public ConfigFile4Asset getLocalConfigFile() 
	{
		return localConfigFile;
	}

	public void setLocalConfigFile(ConfigFile4Asset localConfigFile) 
	{
	    this.localConfigFile = localConfigFile;
	}

	public ConfigFile4Asset getAndroidConfigFile() 
	{
		return androidConfigFile;
	}

	public void setAndroidConfigFile(ConfigFile4Asset androidConfigFile) 
	{
		this.androidConfigFile = androidConfigFile;
	}

	public ConfigFile4Asset getServerConfigFile() 
	{
		return serverConfigFile;
	}
	public void setServerConfigFile(ConfigFile4Asset serverConfigFile) 
	{
		this.serverConfigFile = serverConfigFile;
	}

	public ConfigFile4Asset getBackUpdateConfigFile() 
	{
		return backUpdateConfigFile;
	}

	/**
	 * No setter exists, so this object lasts for the manager's lifetime.
	 */
	public ConfigFile4Asset getFrontUpdateConfigFile() 
	{
		return frontUpdateConfigFile;
	}
	
	public int getVersion() 
	{
		return version;
	}
	public void setVersion(int version) 
	{
		this.version = version;
	}	
	
	public boolean isLoginSuc() 
	{
		return loginSuc;
	}
	public void setLoginSuc(boolean loginSuc) 
	{
		this.loginSuc = loginSuc;
	}

	public String getIndexHtmlUrl() 
	{
		return indexHtmlUrl;
	}

	public void setIndexHtmlUrl(String indexHtmlUrl) 
	{
		this.indexHtmlUrl = indexHtmlUrl;
	}
}
