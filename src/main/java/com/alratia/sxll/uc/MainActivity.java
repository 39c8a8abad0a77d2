/*
 * Runs the startup path of a game client: it logs the player in through one of two channel SDKs,
 * downloads a start page that carries the login token, prepares local resources and then opens
 * GameActivity. onCreate picks a resource root and either logs in or, when DataManager already
 * records a login, goes straight to _onStartup. A successful login reaches startGame, whose
 * GetIndexHtmlTask saves the page and calls _onStartup. That either unpacks the bundled zip
 * (UnzipTask, then FetchAssetsTask) or runs CheckUpdateTask, which leads to an APK update, a
 * resource download or the game. The tasks share DataManager's config files and hold in _onPause
 * while m_bPause is set. Most failures end in a dialog that exits the process.
 */
package com.alratia.sxll.uc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.uc.gamesdk.GameUserLoginResult;
import cn.uc.gamesdk.IGameUserLogin;
import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCUIStyle;
import cn.uc.gamesdk.info.GameParamInfo;

import com.downjoy.error.DialogError;
import com.downjoy.error.DownjoyError;
import com.downjoy.net.DialogListener;
import com.downjoy.net.Downjoy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ucgamesdk.util.APNUtil;
import ucgamesdk.util.UCSdkConfig;

public class MainActivity extends Activity
{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; each must stay distinct,
	 * since the platform creates one dialog per id and reuses it.
	 */
	private final static int CHECK_UPDATE_FAIL_DIALOG = 0;
	private final static int UPDATE_FAIL_DIALOG = 1;
	private final static int DOWNLOAD_CANCEL_DIALOG = 2;
	private final static int UPDATE_APK_ASK_DIALOG = 3;
	private final static int UPDATE_APK_FAIL_DIALOG = 4;
	private final static int FETCH_INDEX_HTML_FAIL_DIALOG = 5;
	private final static int NO_SDCARD_DIALOG = 6;
	private final static int NO_NETWORK_DIALOG = 7;
	private final static int LOGIN_FAIL_DIALOG = 8;
	private final static int NETWORK_ABNORMAL_DIALOG = 9;
	private final static int FETCH_FAIL_DIALOG = 10;
	private final static int CFG_FILE_ERROR_DIALOG = 11;
	private final static int NETWORK_DISKFULL = 12;

	/**
	 * States for setViewState; ST_WEBVIEW shows the same widgets as ST_PROGRESS while the start
	 * page and resources load.
	 */
	public final static byte ST_PROGRESS = 0;
	public final static byte ST_LOGINBTN = 1;
	public final static byte ST_WEBVIEW = 2;

	/**
	 * Shared client for the login dialog opened in startDJLogin when the Downjoy channel is
	 * selected.
	 */
	public final static Downjoy downjoy = new Downjoy("289", "5gQ1550D");

	/**
	 * Volatile because the UI thread sets it (back key, onStop, dialogs) while background tasks
	 * poll it in _onPause.
	 */
	private volatile boolean m_bPause = false;
	private TextView m_textViewState = null;
	/**
	 * True while FrontDownloadTask or DownloadApkTask is transferring; onKeyDown uses it to turn
	 * the back key into a cancel prompt.
	 */
	private boolean m_bDownloading = false;

	/**
	 * Stays null until RegisterNetworkReceiver finishes its delay, so onDestroy checks it before
	 * unregistering.
	 */
	private BroadcastReceiver m_connectionReceiver = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Progress state is shown until the login button or the start page takes over.
		setViewState(MainActivity.ST_PROGRESS);

		m_textViewState = (TextView) findViewById(R.id.textViewState);

		// External storage is used when mounted, otherwise the app's internal files directory.
		String resRootPath;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			resRootPath = Environment.getExternalStorageDirectory() + "/.sxll/appres/";
		else
			resRootPath = getFilesDir() + "/appres/";

		// An existing internal appres directory overrides that choice, so resources already
		// unpacked there keep being found even when a card is mounted later.
		File file = new File(getFilesDir() + "/appres/");
		if (file.exists())
			resRootPath = getFilesDir() + "/appres/";

		if (!resRootPath.equals(""))
		{
			DataManager.getInstance().setResRootPath(resRootPath);
			DataManager.getInstance().setResRootUrl(getString(R.string.msg_res_remote_root_url));

			// DataManager records a login only in startGame; when it is set, login is skipped and
			// resource checking starts at once.
			if (DataManager.getInstance().isLoginSuc())
				_onStartup();
			else
				_login();
		}

		// Runs on the thread pool so its 10-second sleep does not hold the serial executor that
		// the plain execute() calls of the other tasks share.
		new RegisterNetworkReceiver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// The button is visible only in ST_LOGINBTN, which UC init success and startDJLogin set.
		Button gameLoginBtn = (Button)findViewById(R.id.loginBtn);
		gameLoginBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ucSdkLogin();
			}
		});
	}
	
	/**
	 * Any returning activity result, including from the settings screen opened with request code
	 * 0, re-runs the network check and UC init; the request and result codes are not read.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ucNetworkAndInitUCGameSDK();
	}
	
	
	/**
	 * UCGameSDK 初始化或者登录前，
	 * 需要先验证网络，然后开始初始化和登陆
	 * **/
	public void ucNetworkAndInitUCGameSDK(){
		// Without a network, the dialog offers the system settings (coming back through
		// onActivityResult to retry) or quitting; with a network, init starts directly.
		if(!APNUtil.isNetworkAvailable(this)){
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(getString(R.string.msg_alert_dialog_network_abnormal));
			
			//跳转系统设置的对话框
			ab.setPositiveButton(getString(R.string.cmd_setting),	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//需要跳转的设置的Activit要一调一回（即要加上requestCode，为了在onActivityResult（）中，再初始化UCGameSDK
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivityForResult(intent, 0);
				}
			});
			
			//彻底关闭游戏
			ab.setNegativeButton(getString(R.string.cmd_quit), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_close();
				}
			});
			ab.show();
		}else{
			ucSdkInit();
		}
	}
	
	/**
	 * 初始化UCGameSDK
	 */
	private void ucSdkInit() {
		// The SDK answers through the callback. Code -100 loops back through the network check,
		// and 0 shows the login button. Any other code is only logged, leaving the progress view
		// on screen. Exceptions are printed, and the screen also stays in the progress state.
		try {
			//创建游戏信息实例，并配置游戏基础信息
			GameParamInfo gpi = new GameParamInfo();
			gpi.setCpId(UCSdkConfig.cpId);
			gpi.setGameId(UCSdkConfig.gameId);
			gpi.setServerId(UCSdkConfig.serverId);
			//UCGameSDK界面类型配置为标准版,默认为标准版
			UCGameSDK.defaultSDK().setUIStyle(UCUIStyle.STANDARD);
			//调用UCGameSDK初始化接口，并注册回调函数，CallbackListener不能为null
			UCGameSDK.defaultSDK().initSDK(
							getApplicationContext(), 
							UCSdkConfig.logLevel, 
							UCSdkConfig.debugMode, 
							gpi, 
							new UCCallbackListener<String>(){
								public void callback(int code, String msg) {
									Log.e("UCGameSDK", 
											"UCGameSDK初始化接口返回数据" +
													" msg:" + msg + 
													",code:" + code + 
													",debug:" + UCSdkConfig.debugMode + "\n");
									switch(code){
										case -100:{
											//重新检查网络并初始化
											ucNetworkAndInitUCGameSDK();
											break;
										}
										case 0:{
											//初始化成功，展示登陆界面
											dispalyGameLoginUI();
											break;
										}
									}
								}
							}
					);
		}catch(UCCallbackListenerNullException ucclne){
			ucclne.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 登陆入口
	 * **/
	private void ucSdkLogin(){
		// Only login code 0 moves on; -10 and -600 show a toast, and other codes are logged only,
		// leaving the login button for another try.
		try{
			//在游戏内校验用户名可行性
			boolean gameAccountEnable = false;
			//游戏需要校验用户的合法性，需要填写游戏内用户系统的名称和UC系统账号绑定，
			//	如果开发CP使用此方法，那metohd_name不能传入空
			String gameAccountTitle = getString(R.string.app_name);
			//创建SDK登录的回调实例，最后UCSdk的登录服务将返回登录结果。
			UCCallbackListener<String> loginCallbackListener =
				new UCCallbackListener<String>() {
					public void callback(int code, String msg) {
						//可以根据不同的code来处理登录失败等异常状况。
						Log.d("UCGameSDK","UCGameSdk登录接口返回数据:" + "code=" + code + ",msg=" + msg);
							if (code == 0){
								setViewState(ST_WEBVIEW);
								//用户合法，可以启动游戏进入游戏
								StringBuffer startUrlBuffer = new StringBuffer();
								// The session id is URL-encoded with the single-argument
								// URLEncoder.encode, which uses the platform default charset, and
								// is sent to the start page as sid=.
								startUrlBuffer.append("sid=").append(URLEncoder.encode(UCGameSDK.defaultSDK().getSid()));
								startGame(startUrlBuffer.toString());
							}
							else if (code == -10){
								//尚未初始化
								Toast.makeText(MainActivity.this, "UC信息登陆失败，尚未初始化", Toast.LENGTH_LONG).show();
							}
							else if(code == -600){
								//退出登录
								Toast.makeText(MainActivity.this, "UC信息退出登录", Toast.LENGTH_LONG).show();
							}
						}
				};
			// With gameAccountEnable false, the plain login call below is the one taken and the
			// hook is never passed to the SDK.
			if (gameAccountEnable){
				IGameUserLogin gameUserLoginHook = new IGameUserLogin() {
					// The hook accepts only when the user name equals the password, ignoring case.
					// It then needs a non-empty sid, answering -203 without one and -201 on a name
					// mismatch.
					public GameUserLoginResult process(String userName, String passWord) {
						GameUserLoginResult galr = new GameUserLoginResult();
						if (userName.equalsIgnoreCase(passWord)){
							String sid = ucSdkSidFetch();
							if (sid.length() > 0){
								//校验成功设置结果为登录成功
								galr.setLoginResult(0);	
								galr.setSid(sid);
							}else{
								//校验失败设置结果为校验失败
								galr.setLoginResult(-203);
								galr.setSid("");
								//设置无SID传入
							}
						}
						else{
							galr.setLoginResult(-201);
						}
						return galr;
					}
				};
					UCGameSDK.defaultSDK().login(getApplicationContext(), loginCallbackListener, gameUserLoginHook, gameAccountTitle);
			}else{
				UCGameSDK.defaultSDK().login(getApplicationContext(), loginCallbackListener);
			}
		}catch(UCCallbackListenerNullException callbackListenerNullException){
			callbackListenerNullException.printStackTrace();
		}
	}
	
	/**
	 * 这个函数只用在登陆的时候，生成SID
	 * **/
	private String ucSdkSidFetch(){
		//游戏运营方获取sid的方法
		return "";
	}

	/**
	 * Marks the login as done before the page is fetched, so onRestart and a later onCreate in the
	 * same process no longer log in again.
	 */
	private void startGame(String param)
	{
		DataManager.getInstance().setLoginSuc(true);
		String indexHtmlUrl = getString(R.string.msg_index_html_url);
		// The login parameter joins with '?' or '&' depending on whether the URL already has a
		// query. For example "index.html" plus "sid=abc" on a 480x800 screen in UC mode gives
		// "index.html?sid=abc&w=480&h=800&cf=uc".
		if (indexHtmlUrl.indexOf('?') == -1)
			indexHtmlUrl += "?" + param;
		else
			indexHtmlUrl += "&" + param;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// A chanel_flag matching neither mode adds no size or channel parameters.
		switch (UCSdkConfig.chanel_flag) {
		case UCSdkConfig.UC_SDK_MODE:
			indexHtmlUrl  += "&w=" + width + "&h=" + height + "&cf=uc";
			break;
		case UCSdkConfig.DJ_SDK_MODE:
			indexHtmlUrl  += "&w=" + width + "&h=" + height + "&cf=dj";
			break;
		}
		DataManager.getInstance().setIndexHtmlUrl(indexHtmlUrl);
		Debug.Println("========= url = " + indexHtmlUrl);
		new GetIndexHtmlTask().execute();
	}

	private void dispalyGameLoginUI()
	{
		//取消进度条或其他
		setViewState(ST_LOGINBTN);
	}
	
	/**
	 * An unknown flag matches no case and leaves all three views unchanged.
	 */
	public void setViewState(byte flag) 
	{
		switch (flag) {
			case ST_PROGRESS:
				findViewById(R.id.loginBtn).setVisibility(View.INVISIBLE);
				findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
				findViewById(R.id.textViewState).setVisibility(View.VISIBLE);
				break;
			case ST_LOGINBTN:
				findViewById(R.id.loginBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
				findViewById(R.id.textViewState).setVisibility(View.INVISIBLE);
				break;
			case ST_WEBVIEW:
				findViewById(R.id.loginBtn).setVisibility(View.INVISIBLE);
				findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
				findViewById(R.id.textViewState).setVisibility(View.VISIBLE);
				break;		
		}
	}

	protected void _onStartup()
	{
		try
		{
			// The version must be stored before _isFetchedAssets runs, since the marker file name
			// includes it; if the lookup fails, DataManager keeps whatever version it held.
			int localCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			DataManager.getInstance().setVersion(localCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Debug.PrintException(e);
		}

		// The local config holds what is already on disk and is the baseline that both
		// FetchAssetsTask and CheckUpdateTask compare against.
		ConfigFile4Asset localCfgFile = DataManager.getInstance().getLocalConfigFile();
		localCfgFile.read(DataManager.getInstance().getResRootPath() + DataManager.LOCAL_CFG_NAME);

		if (_isFetchedAssets())
		{
			// check if need update app
			new CheckUpdateTask().execute();
		}
		else
		{
			// copy the resources from assets
			new UnzipTask().execute();
		}
	}

	protected boolean _hasNetwork()
	{
		boolean bHas = false;
		// Shows NO_NETWORK_DIALOG when neither mobile nor Wi-Fi is connected. Creating that dialog
		// the first time also pauses background tasks.
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected())
			showDialog(NO_NETWORK_DIALOG);
		else
			bHas = true;

		return bHas;
	}
	
 	protected boolean _needUpdateApk() 
	{
		boolean bNeed = false;
		ConfigFile4Asset serverCfgFile = DataManager.getInstance().getServerConfigFile();
		
		// A missing "apk version" key means no update. For example, server value 12 against local
		// versionCode 11 gives true, while 11 gives false. A non-numeric value makes parseInt
		// throw NumberFormatException.
		String lastestVersion = serverCfgFile.getConfigValue("conf", "apk version");
		int localCode = DataManager.getInstance().getVersion();
		if (lastestVersion != null)
		{
			int lastestCode = Integer.parseInt(lastestVersion);
			if (lastestCode > localCode) 
				bNeed = true;
		}
		
		return bNeed;
	}
	
	protected boolean _isFetchedAssets()
	{
		// The marker's name ends with the versionCode, so a build with a new versionCode fails
		// this check and unpacks the bundled zip again.
		File file = new File(DataManager.getInstance().getResRootPath() + DataManager.KEEP_ME_NAME + DataManager.getInstance().getVersion());
		return file.exists();
	}
	
	protected void _setFetchedAssets()
	{
		Tools.createFile(DataManager.getInstance().getResRootPath() + DataManager.KEEP_ME_NAME + DataManager.getInstance().getVersion());
	}

	protected boolean _copyAndroidFile(String assetsPath, String dstAbsolutePath)
	{
		// True only when the asset opened and Tools.copy returned without throwing; the stream is
		// closed in finally either way.
		boolean bSuc = false;
		InputStream is = null;
		try
		{
			is = getAssets().open(assetsPath);
			Tools.copy(is, dstAbsolutePath);

			bSuc = true;
		}
		catch (Exception e)
		{
			Debug.PrintException(e);
		}
		finally
		{
			Debug.close(is);
		}

		return bSuc;
	}

	protected void _readAndroidCfgFile(String filePath)
	{
		// Any failure is only logged, and the android config keeps whatever was read before the
		// error.
		try
		{
			InputStream is = getAssets().open(filePath);

			ConfigFile4Asset androidCfgFile = DataManager.getInstance().getAndroidConfigFile();
			androidCfgFile.read(is);

			is.close();
		}
		catch (Exception e)
		{
			Debug.PrintException(e);
		}
	}

	/**
	 * Fills DataManager's front and back update configs with every resource that is new or changed
	 * in lastestCfgFile. Callers clear both first, so an early return leaves them empty.
	 */
	protected void _compareAssets2Update(ConfigFile4Asset lastestCfgFile, ConfigFile4Asset outdateCfgFile)
	{
		Set<String> lastestSet = lastestCfgFile.getKeySet("resources");
		Debug
						.Assert(
										lastestSet != null,
										"[error]: The lastestCfgFile has no block which named 'resources', in MainActivity._compareAssets2Update().");

		ConfigFile4Asset backUpdateCfgFile = DataManager.getInstance().getBackUpdateConfigFile();
		ConfigFile4Asset frontUpdateCfgFile = DataManager.getInstance().getFrontUpdateConfigFile();

		// A missing "assets version" counts as 0; a present value must be numeric or parseInt
		// throws.
		int outdateVersion = 0, lastestVersion = 0;
		String version = outdateCfgFile.getConfigValue("conf", "assets version");
		if (version != null)
			outdateVersion = Integer.parseInt(outdateCfgFile.getConfigValue("conf", "assets version"));

		version = lastestCfgFile.getConfigValue("conf", "assets version");
		if (version != null)
			lastestVersion = Integer.parseInt(lastestCfgFile.getConfigValue("conf", "assets version"));

		// Nothing is compared unless the latest assets version is strictly higher. For example,
		// versions 5 and 5 return here with no updates.
		if (lastestVersion <= outdateVersion)
		{
			Debug.Println("[warning]: The lastest version should be higher than old, "
							+ "in MainActivity._compareAssets2Update()");
			return;
		}

		Iterator<String> it = lastestSet.iterator();
		while (it.hasNext())
		{
			String lastestKey = it.next();

			Asset lastestAsset = lastestCfgFile.getConfigAsset("resources", lastestKey);
			if (lastestAsset == null)
				continue;

			Asset outdateAsset = outdateCfgFile.getConfigAsset("resources", lastestKey);
			// An asset counts as changed when the old config lacks it or its hash field, read as a
			// long, is larger; a smaller or equal value keeps the old file.
			if ((outdateAsset == null)
							|| (Long.parseLong(lastestAsset.getHashCode()) > Long.parseLong(outdateAsset.getHashCode())))
			{
				// The asset's flag picks the list. With outdateVersion 5, an asset flagged 6 goes
				// to the front update (fetched before the game starts) and one flagged 3 to the
				// back update.
				if (lastestAsset.getFlag() > outdateVersion)
					frontUpdateCfgFile.setConfigAsset("resources", lastestKey, lastestAsset);
				else
					backUpdateCfgFile.setConfigAsset("resources", lastestKey, lastestAsset);
			}
		}
	}

	/**
	 * Syncs the local config with the android config unpacked from the bundled zip. No files are
	 * downloaded, because UnzipTask has already written them to the resource root.
	 */
	private class FetchAssetsTask extends AsyncTask<Void, String, Boolean>
	{
		protected Boolean doInBackground(Void... args)
		{
			boolean bSuc = true;
			ConfigFile4Asset androidCfgFile = DataManager.getInstance().getAndroidConfigFile();
			androidCfgFile.read(DataManager.getInstance().getResRootPath() + DataManager.ANDROID_CFG_NAME);

			ConfigFile4Asset localCfgFile = DataManager.getInstance().getLocalConfigFile();

			DataManager.getInstance().getBackUpdateConfigFile().clear();
			DataManager.getInstance().getFrontUpdateConfigFile().clear();
			_compareAssets2Update(androidCfgFile, localCfgFile);

			// With no front entries it returns early, but onPostExecute does not read the result,
			// so both outcomes continue to the same steps.
			Map<String, String> block = DataManager.getInstance().getFrontUpdateConfigFile().getConfigBlock("resources");
			if (block == null || block.isEmpty())
				return false;

			Set<Map.Entry<String, String>> pairs = block.entrySet();
			Iterator<Map.Entry<String, String>> it = pairs.iterator();
			while (it.hasNext())
			{
				_onPause();
				Map.Entry<String, String> pair = it.next();
				Debug.Println("==== Fetch Android ==== " + pair.getKey());
				// Each front entry is copied into the local config as already present on disk.
				localCfgFile.setConfigValue("resources", pair.getKey(), pair.getValue());
			}

			if (bSuc)
			{
				// Copying the whole conf block brings the local assets version up to the bundled
				// one, so the next comparison starts from it.
				block = androidCfgFile.getConfigBlock("conf");
				Debug.Assert(
								androidCfgFile.getConfigValue("conf", "assets version") != null,
								"[error]: Could not find the 'assets version' key in the android config file,"
												+ " in MainActivity.FetchAssetsTask.doInBackground()");

				it = block.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<String, String> pair = it.next();
					localCfgFile.setConfigValue("conf", pair.getKey(), pair.getValue());
				}
			}

			return true;
		}

		protected void onProgressUpdate(String... progress)
		{
			m_textViewState.setText(progress[0]);
		}

		protected void onPreExecute()
		{
			_refresh(getString(R.string.msg_fetch_res));
		}

		protected void onPostExecute(Boolean result)
		{
			// Saves the local config and writes the version marker so later starts skip unpacking.
			// The shared configs are then cleared before the server check.
			DataManager.getInstance().getLocalConfigFile().write(
							DataManager.getInstance().getResRootPath() + DataManager.LOCAL_CFG_NAME);
			_setFetchedAssets();

			DataManager.getInstance().getBackUpdateConfigFile().clear();
			DataManager.getInstance().getFrontUpdateConfigFile().clear();
			DataManager.getInstance().getAndroidConfigFile().clear();
			new CheckUpdateTask().execute();
		}

		protected void _refresh(String message)
		{
			publishProgress(message);
			Tools._wait(100);
		}
	}

	private class CheckUpdateTask extends AsyncTask<Void, Integer, Integer>
	{
		/**
		 * Outcomes handed from doInBackground to onPostExecute.
		 */
		private final static int RESULT_FAIL = 0;
		private final static int RESULT_HAVE_FRONT_UPDATE = 1;
		private final static int RESULT_NO_FRONT_UPDATE = 2;
		private final static int RESULT_HAVE_APK_UPDATE = 3;

		protected Integer doInBackground(Void... args)
		{
			int result;

			// The config name is passed through Tools.toUrl for the URL but used unchanged for the
			// local path.
			boolean bSuc = Tools._copyServerFile(
							DataManager.getInstance().getResRootUrl() + Tools.toUrl(DataManager.SERVER_CFG_NAME),
							DataManager.getInstance().getResRootPath() + DataManager.SERVER_CFG_NAME);

			// Placed after the download so a pause (back key, onStop) holds the task before any
			// decision is made.
			_onPause();

			if (bSuc)
			{
				ConfigFile4Asset serverCfgFile = DataManager.getInstance().getServerConfigFile();
				serverCfgFile.read(DataManager.getInstance().getResRootPath() + DataManager.SERVER_CFG_NAME);

				ConfigFile4Asset localCfgFile = DataManager.getInstance().getLocalConfigFile();

				// An APK update takes precedence, and the resource comparison is skipped in that
				// case.
				if (_needUpdateApk())
				{
					result = RESULT_HAVE_APK_UPDATE;
				}
				else
				{
					DataManager.getInstance().getBackUpdateConfigFile().clear();
					DataManager.getInstance().getFrontUpdateConfigFile().clear();
					_compareAssets2Update(serverCfgFile, localCfgFile);

					Map<String, String> block = DataManager.getInstance().getFrontUpdateConfigFile().getConfigBlock(
									"resources");
					// A null block means the comparison stored no front entry at all.
					if (block == null)
						result = RESULT_NO_FRONT_UPDATE;
					else
						result = block.isEmpty() ? RESULT_NO_FRONT_UPDATE : RESULT_HAVE_FRONT_UPDATE;
				}
			}
			else
			{
				// Progress values in this task are string resource ids; setText(int) in
				// onProgressUpdate resolves them as resources.
				publishProgress(R.string.msg_get_server_cfg_fail);
				result = RESULT_FAIL;
			}

			return result;
		}

		protected void onProgressUpdate(Integer... progress)
		{
			m_textViewState.setText(progress[0]);
		}

		protected void onPreExecute()
		{
			publishProgress(R.string.msg_check_update);
		}

		protected void onPostExecute(Integer result)
		{
			switch (result)
			{
				case RESULT_FAIL:
				{
					showDialog(CHECK_UPDATE_FAIL_DIALOG);
					break;
				}
				case RESULT_HAVE_FRONT_UPDATE:
					new FrontDownloadTask().execute();
					break;
				// Back-update entries found by the comparison stay in DataManager's back-update
				// config when GameActivity starts.
				case RESULT_NO_FRONT_UPDATE:
				{
					Intent intent = new Intent(MainActivity.this, GameActivity.class);
					startActivity(intent);
					finish();
					break;
				}
				case RESULT_HAVE_APK_UPDATE:
				{
					showDialog(UPDATE_APK_ASK_DIALOG);
					break;
				}
			}
		}
	}

	/**
	 * Downloads every front-update file named in DataManager before the game may start. It records
	 * each finished file in the local config and stops at the first failure.
	 */
	private class FrontDownloadTask extends AsyncTask<Void, String, Boolean>
	{
		private final static int MAX_MD5_TRIES = 3;

		protected Boolean doInBackground(Void... args)
		{
			boolean bSuc = true;
			ConfigFile4Asset localCfgFile = DataManager.getInstance().getLocalConfigFile();
			ConfigFile4Asset serverCfgFile = DataManager.getInstance().getServerConfigFile();

			Map<String, String> block = DataManager.getInstance().getFrontUpdateConfigFile().getConfigBlock("resources");
			if (block == null || block.isEmpty())
				return true;

			Set<Map.Entry<String, String>> pairs = block.entrySet();
			int count = 0;
			_refresh(getString(R.string.msg_download_res) + _getPercentage(count, pairs.size()));

			Iterator<Map.Entry<String, String>> it = pairs.iterator();
			while (it.hasNext())
			{
				_onPause();
				// Set inside the loop so the back key offers cancelling only once a transfer has
				// begun; an empty list returns before this.
				m_bDownloading = true;
				Map.Entry<String, String> pair = it.next();
				Debug.Println("==== Front Download ==== " + DataManager.getInstance().getResRootUrl() + pair.getKey());
				
				// Each key is both the server path (after Tools.toUrl) and the relative path under
				// the resource root.
				bSuc = Tools._copyServerFile(DataManager.getInstance().getResRootUrl() + Tools.toUrl(pair.getKey()),
								DataManager.getInstance().getResRootPath() + pair.getKey());
				

				// when the value carries an MD5 as third field, download again, up to MAX_MD5_TRIES
				// downloads in all, until the file matches it; a file that still differs fails the update
				String[] params = pair.getValue().split("\\|");
				
				if (params.length == 3) {
					String md5 = params[2].toLowerCase();
					String newmd5 = MD5.md5sum(DataManager.getInstance().getResRootPath() + pair.getKey()).toLowerCase();
					
					for (int tries = 1; bSuc && !md5.equals(newmd5) && tries < MAX_MD5_TRIES; tries++) { 
						bSuc = Tools._copyServerFile(DataManager.getInstance().getResRootUrl() + Tools.toUrl(pair.getKey()),
								DataManager.getInstance().getResRootPath() + pair.getKey());
						newmd5 = MD5.md5sum(DataManager.getInstance().getResRootPath() + pair.getKey()).toLowerCase();
					}
					if (!md5.equals(newmd5))
						bSuc = false;
				}
				
				if (!bSuc)
					break;

				// An entry is recorded only after its file arrived and, when an MD5 is given,
				// matched. A partial run therefore keeps the finished files recorded.
				localCfgFile.setConfigValue("resources", pair.getKey(), pair.getValue());

				++count;
				_refresh(getString(R.string.msg_download_res) + _getPercentage(count, pairs.size()));
			}
			m_bDownloading = false;

			// The conf block is copied only after every file succeeded. After a failure the local
			// assets version stays old, so the next start compares and downloads again.
			if (bSuc)
			{
				block = serverCfgFile.getConfigBlock("conf");
				Debug
								.Assert(
												serverCfgFile.getConfigValue("conf", "assets version") != null,
												"[error]: Could not find the 'assets version' key in the server config file, "
																+ "in MainActivity.FrontDownloadTask.doInBackground()");

				it = block.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<String, String> pair = it.next();
					localCfgFile.setConfigValue("conf", pair.getKey(), pair.getValue());
				}
			}

			return bSuc;
		}

		protected void onProgressUpdate(String... progress)
		{
			m_textViewState.setText(progress[0]);
		}

		protected void onPreExecute()
		{
			publishProgress(getString(R.string.msg_download_res));
		}

		protected void onPostExecute(Boolean result)
		{
			// The local config is written even after a failure, keeping the entries completed so
			// far.
			DataManager.getInstance().getLocalConfigFile().write(
							DataManager.getInstance().getResRootPath() + DataManager.LOCAL_CFG_NAME);
			DataManager.getInstance().getFrontUpdateConfigFile().clear();

			if (result)
			{
				Intent intent = new Intent(MainActivity.this, GameActivity.class);
				startActivity(intent);
				finish();
			}
			else
			{
				showDialog(UPDATE_FAIL_DIALOG);
			}
		}

		protected void _refresh(String message)
		{
			publishProgress(message);
			Tools._wait(100);
		}

		/**
		 * Truncates at the decimal point of the float's text. For example 3 of 4 gives 75.0 and so
		 * "75%".
		 */
		protected String _getPercentage(int son, int father)
		{
			float percentage = son / (float) father * 100;
			String strPercentage = "" + percentage;
			int pointPos = strPercentage.indexOf('.');
			return strPercentage.substring(0, pointPos) + "%";
		}
	}

	private class DownloadApkTask extends AsyncTask<Void, String, Boolean>
	{
		protected Boolean doInBackground(Void... args)
		{
			// Flagged for the whole transfer, including the connection, so back offers cancelling
			// from the start.
			m_bDownloading = true;
			boolean bSuc = true;
			ConfigFile4Asset serverCfgFile = DataManager.getInstance().getServerConfigFile();
			String apkName = serverCfgFile.getConfigValue("conf", "apk name");
			// The file name comes from "apk name" in the server config already read by
			// CheckUpdateTask and is joined to the resource root URL.
			String url = DataManager.getInstance().getResRootUrl() + apkName;
			HttpGet get = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			InputStream in = null;
			FileOutputStream fos = null;

			try
			{
				HttpResponse response = client.execute(get);
				// Only status 200 counts; any other status fails the update without reading the
				// body.
				if (response.getStatusLine().getStatusCode() == 200)
				{
					HttpEntity entity = response.getEntity();
					in = entity.getContent();
					String savePath = DataManager.getInstance().getResRootPath() + apkName;
					Tools.createFile(savePath);

					long length = entity.getContentLength();
					long curLen = 0;
					_refresh(getString(R.string.download_dialog_title) + _getPercentage(curLen, length));

					fos = new FileOutputStream(savePath);
					byte[] buf = new byte[10 * 1024];
					for (;;)
					{
						// Checking the pause flag before every 10 KB read is what lets the cancel
						// dialog and onStop halt the transfer mid-file.
						_onPause();
						int numread = in.read(buf);
						if (numread == -1)
						{
							fos.flush();
							break;
						}
						else
						{
							fos.write(buf, 0, numread);
							curLen += numread;
							_refresh(getString(R.string.download_dialog_title) + _getPercentage(curLen, length));
						}
					}
				}
				else
				{
					bSuc = false;
					Debug.Println("[warning]: Could not get apk file with statue code "
									+ response.getStatusLine().getStatusCode()
									+ ", in MainActivity.DownloadApkTask().");
				}
			}
			catch (Exception e)
			{
				bSuc = false;
				Debug.PrintException("[error]: Error on download " + url + ", in MainActivity.DownloadApkTask().", e);
			}
			finally
			{
				Debug.close(fos);
				Debug.close(in);
				// Shutting down the connection manager releases the client's connections whatever
				// the outcome.
				client.getConnectionManager().shutdown();
			}

			m_bDownloading = false;
			return bSuc;
		}

		protected void onProgressUpdate(String... progress)
		{
			m_textViewState.setText(progress[0]);
		}

		protected void onPreExecute()
		{
		}

		protected void onPostExecute(Boolean result)
		{
			if (result)
				_installApk();
			else
				showDialog(UPDATE_APK_FAIL_DIALOG);
		}

		protected void _refresh(String message)
		{
			publishProgress(message);
			Tools._wait(100);
		}

		/**
		 * Same truncation as in FrontDownloadTask but with longs. For example 5120 of 20480 bytes
		 * gives 25.0 and so "25%".
		 */
		protected String _getPercentage(long son, long father)
		{
			double percentage = son / (double) father * 100;
			String strPercentage = "" + percentage;
			int pointPos = strPercentage.indexOf('.');
			return strPercentage.substring(0, pointPos) + "%";
		}
	}

	protected void _installApk()
	{
		// If the downloaded file is missing, nothing happens and no dialog is shown.
		ConfigFile4Asset serverCfgFile = DataManager.getInstance().getServerConfigFile();
		String apkPath = DataManager.getInstance().getResRootPath()
						+ serverCfgFile.getConfigValue("conf", "apk name");
		File apkfile = new File(apkPath);
		if (apkfile.exists())
		{
			// The package must match this app's name and signatures before the installer is
			// opened; otherwise the fail dialog offers only exiting.
			if (!_isSignedLikeSelf(apkfile.getAbsolutePath()))
			{
				Debug.Println("[warning]: The downloaded apk is not signed like the installed one, in MainActivity._installApk().");
				showDialog(UPDATE_APK_FAIL_DIALOG);
				return;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			startActivity(intent);

			// The process exits right after handing the file to the installer.
			_close();
		}
	}

	/**
	 * False when the archive cannot be parsed, has no signatures or has a different package name.
	 * Otherwise both signature sets are compared as sets, so order does not matter.
	 */
	private boolean _isSignedLikeSelf(String apkPath)
	{
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
						|| !getPackageName().equals(archiveInfo.packageName))
			return false;
		try
		{
			PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (ownInfo.signatures == null || ownInfo.signatures.length == 0)
				return false;
			return new HashSet<Signature>(Arrays.asList(ownInfo.signatures)).equals(
							new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Debug.PrintException(e);
			return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The platform calls this once per id and reuses the result on later showDialog calls; an
		// unknown id returns null.
		Dialog dialog = null;

		if (id == CHECK_UPDATE_FAIL_DIALOG)
		{
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.msg_alert_dialog_fail_to_get_server_cfg)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									_close();
								}
							}).setCancelable(false).create();
		}
		else if (id == UPDATE_FAIL_DIALOG)
		{
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.msg_alert_dialog_fail_to_download_res)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									_close();
								}
							}).setCancelable(false).create();
		}
		else if (id == DOWNLOAD_CANCEL_DIALOG)
		{
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.msg_alert_dialog_download_canel)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									_close();
								}
							}).setNegativeButton(R.string.alert_dialog_return, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// Returning clears the pause flag, so the download waiting in
									// _onPause carries on.
									m_bPause = false;
								}
							}).setCancelable(false).create();
		}
		else if (id == UPDATE_APK_ASK_DIALOG)
		{
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.msg_alert_dialog_update_apk)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// Accepting the update starts the APK download; declining
									// exits the process.
									new DownloadApkTask().execute();
								}
							}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									_close();
								}
							}).setCancelable(false).create();
		}
		else if (id == UPDATE_APK_FAIL_DIALOG)
		{
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.msg_alert_dialog_update_apk_fail)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									_close();
								}
							}).setCancelable(false).create();
		}
		else if (id == FETCH_INDEX_HTML_FAIL_DIALOG)
		{
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(
							R.string.msg_alert_dialog_fetch_index_html_fail).setPositiveButton(
							R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									_close();
								}
							}).setCancelable(false).create();
		}
		else if (id == NO_SDCARD_DIALOG)
		{
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.msg_alert_dialog_no_sdcard)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									_close();
								}
							}).setCancelable(false).create();
		}
		else if (id == NO_NETWORK_DIALOG)
		{
			// Runs only when this dialog is first created, so later showDialog calls with this id
			// do not set the pause flag again.
			m_bPause = true;

			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
							.setMessage(R.string.msg_alert_dialog_network_abnormal).setPositiveButton(
											R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int whichButton)
												{
													_close();
												}
											}).setCancelable(false).create();
		}else if (id == LOGIN_FAIL_DIALOG) {
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
					.setMessage(R.string.msg_alert_dialog_login_fail).setPositiveButton(
									R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											_close();
										}
									}).setCancelable(false).create();
		} else if (id == NETWORK_ABNORMAL_DIALOG) {
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
					.setMessage(R.string.msg_alert_dialog_network_abnormal).setPositiveButton(
									R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											_close();
										}
									}).setCancelable(false).create();
		} else if (id == NETWORK_DISKFULL) {
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
					.setMessage(R.string.msg_alert_diskfull).setPositiveButton(
									R.string.app_name, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											_close();
										}
									}).setCancelable(false).create();
		} else if (id == FETCH_FAIL_DIALOG) {
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.msg_alert_dialog_fail_to_fetch_res)
					.setPositiveButton(R.string.app_name, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							_close();
						}
					}).setCancelable(false).create();
		} else if (id == CFG_FILE_ERROR_DIALOG) {
			dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.msg_alert_dialog_config_file_error)
					.setPositiveButton(R.string.app_name, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							_close();
						}
					}).setCancelable(false).create();
		}

		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && m_bDownloading)
		{
			// paused here, as the dialog is created only once and shown again on later presses
			m_bPause = true;
			showDialog(DOWNLOAD_CANCEL_DIALOG);
			return true;
		}

		// Other keys, and back while nothing is downloading, get the default handling, which for
		// back finishes the activity.
		return super.onKeyDown(keyCode, event);
	}

	protected void downloadApk(String url)
	{
		// Hands the URL to whatever app handles ACTION_VIEW for it.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	protected void _close()
	{
		finish();
		// Ends the whole process, so any running task and in-memory state such as DataManager's
		// login flag go with it.
		System.exit(0);
	}

	@Override
	public void onStop()
	{
		// Background tasks stop at their next _onPause check while the activity is hidden.
		m_bPause = true;
		super.onStop();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();

		// Runs login again if the user left before startGame recorded success, then releases any
		// pause set by onStop or a dialog.
		if (!DataManager.getInstance().isLoginSuc())
			_login();
		m_bPause = false;
	}

	protected void onDestroy()
	{
		if (m_connectionReceiver != null)
			unregisterReceiver(m_connectionReceiver);
		
		super.onDestroy();
	}

	/**
	 * Blocks the calling background thread while paused, checking every 1.5 seconds; an interrupt
	 * is logged and ends the wait early.
	 */
	protected void _onPause()
	{
		try
		{
			while (m_bPause)
				Thread.sleep(1500);
		}
		catch (InterruptedException e)
		{
			Debug.PrintException(e);
		}
	}

	protected void _login()
	{
		// Only the Downjoy mode takes the dialog path; any other chanel_flag value uses the UC
		// SDK.
		if (UCSdkConfig.chanel_flag == UCSdkConfig.DJ_SDK_MODE)
			startDJLogin();
		else
			ucNetworkAndInitUCGameSDK();
	}

	public void startDJLogin()
	{
		// The login-button state clears the progress views while the dialog is open.
		setViewState(ST_LOGINBTN);

		downjoy.dialog(this, "/open/login.html", getString(R.string.app_name), new DialogListener() {
			public void onComplete(Bundle values) {
				setViewState(ST_WEBVIEW);
				StringBuffer startUrlBuffer = new StringBuffer();
				// Sends mid and token to startGame, as the UC path sends sid.
				startUrlBuffer.append("mid=").append(values.getString("mid"))
						.append("&token=").append(values.getString("token"));
				startGame(startUrlBuffer.toString());
			}

			// Both error callbacks only show a toast, leaving the current screen as it is.
			public void onDownjoyError(DownjoyError e) {
				Toast.makeText(MainActivity.this, "onDownjoyError:" + e.getMessage(), Toast.LENGTH_LONG).show();
			}

			public void onError(DialogError e) {
				Toast.makeText(MainActivity.this, "onError:" + e.getMessage(), Toast.LENGTH_LONG).show();
			}

			public void onCannel() {
				_close();
			}
		});

	}

	private class RegisterNetworkReceiver extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// wait 10 seconds before the connectivity receiver is registered
			try
			{
				// The sleep happens off the UI thread; registration itself happens in
				// onPostExecute on the UI thread.
				Thread.sleep(10 * 1000);
			}
			catch (InterruptedException e)
			{
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			m_connectionReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

					// Both infos are null-checked. Losing mobile and Wi-Fi together shows a dialog
					// whose only button exits.
					if (((mobNetInfo != null) && mobNetInfo.isConnected()) || ((wifiNetInfo != null) && wifiNetInfo.isConnected()))
					{
						Debug.Println("Detect Network OK");
					} else {
						showDialog(NETWORK_ABNORMAL_DIALOG);						
					}
						
				}
			};

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(m_connectionReceiver, intentFilter);

			super.onPostExecute(result);
		}
	}

	private class GetIndexHtmlTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Evaluated when the task is constructed, after onCreate has set the resource root.
		 */
		private final String indexHtmlPath = DataManager.getInstance().getResRootPath() + DataManager.INDEX_HTML_NAME;

		protected Boolean doInBackground(Void... args)
		{
			// Downloads the URL that startGame stored in DataManager into the resource root.
			return Tools._copyServerFile(DataManager.getInstance().getIndexHtmlUrl(), indexHtmlPath);
		}

		protected void onPreExecute()
		{
			m_textViewState.setText(R.string.msg_fetch_index_html);
		}

		protected void onPostExecute(Boolean result)
		{
			if (result)
			{
				// The game URL stored is a file: URI of the saved copy.
				DataManager.getInstance().setGameUrl(Uri.fromFile(new File(indexHtmlPath)).toString());
				_onStartup();
			}
			else
				showDialog(FETCH_INDEX_HTML_FAIL_DIALOG);
		}
	}

	private class UnzipTask extends AsyncTask<Void, String, Byte>
	{
		private final static byte ST_SUCESS = 0x00;
		private final static byte ST_ERROR_UNZIP = -0x01;
		private final static byte ST_ERROR_READ_ASSERT = -0x02;
		
		@Override
		protected Byte doInBackground(Void... args) 
		{
			try 
			{
				// The first pass only counts entries to scale the progress; reading the asset a
				// second time below does the extraction.
				int[] zipInfo = getAssetResSize();
				if (zipInfo == null) 
					return ST_ERROR_READ_ASSERT;
				
				int count = 0;
				
				InputStream inputStream = MainActivity.this.getResources().getAssets().open("moca.zip");
				ZipInputStream inZip = new ZipInputStream(inputStream);
				ZipEntry zipEntry = null;
				String szName = "";

				// The ZipInputStream yields only the current entry's bytes, so each Tools.copy
				// call writes one file.
				while ((zipEntry = inZip.getNextEntry()) != null) 
				{
					++count;
					szName = zipEntry.getName();
					if (zipEntry.isDirectory())
					{
						// Directory entries end in '/', which is removed before the directories
						// are created; they advance the count but skip the progress update.
						szName = szName.substring(0, szName.length() - 1);
						File path = new File(DataManager.getInstance().getResRootPath() + szName);
						path.mkdirs();
						continue;
					}
					else 
					{
						Tools.copy(inZip, DataManager.getInstance().getResRootPath() + szName);
					}
					
					_refresh(getString(R.string.msg_fetch_res) + _getPercentage(count, zipInfo[1]));
				}
				
				// Reports 100% once every entry is written, whatever the last per-entry value was.
				_refresh(getString(R.string.msg_fetch_res) + _getPercentage(zipInfo[1], zipInfo[1]));
				Tools._wait(50);
				
				inputStream.close();
				inZip.close();
			}
			catch (Exception ex)
			{
				Debug.PrintException(ex);
				// Any exception aborts unpacking; onPostExecute treats every non-success code,
				// including a failed size read, with the same fetch-failure dialog.
				return ST_ERROR_UNZIP;
			}
			
			return ST_SUCESS;
		}

		protected void onProgressUpdate(String... progress)
		{
			m_textViewState.setText(progress[0]);
		}

		protected void onPreExecute()
		{
			_refresh(getString(R.string.msg_fetch_res));
		}

		protected void onPostExecute(Byte result)
		{
			if (result.byteValue() == ST_SUCESS) 
				new FetchAssetsTask().execute();
			else 
				showDialog(FETCH_FAIL_DIALOG);			
		}

		protected void _refresh(String message)
		{
			publishProgress(message);
		}

		protected String _getPercentage(long son, long father)
		{
			double percentage;
			// A zero total gives "0%". Otherwise, for example, 7 of 28 entries gives 25.0 and so
			// "25%".
			if (father == 0)
				percentage = 0.0;
			else 
				percentage = son / (double) father * 100;
			
			String strPercentage = "" + percentage;
			int pointPos = strPercentage.indexOf('.');
			return strPercentage.substring(0, pointPos) + "%";
		}
	}

	/**
	 * @return 返回数组：[0]为zip文件里面的总共文件大小(KB)，[1]为条目数
	 */
	private int[] getAssetResSize() 
	{
		// Index 1 counts every entry, including directories. Index 0 sums the entry sizes and
		// divides by 1024, truncating; for example 3,000,000 bytes gives 2929.
		int[] zipInfo = new int[2];
		long totalFileSize = 0;

		try
		{
			InputStream inputStream = this.getResources().getAssets().open("moca.zip");

			if (inputStream != null)
			{
				ZipInputStream inZip = new ZipInputStream(inputStream);
				ZipEntry zipEntry = null;

				while ((zipEntry = inZip.getNextEntry()) != null)
				{
					totalFileSize += zipEntry.getSize();
					++zipInfo[1];
				}
				zipInfo[0] = (int)(totalFileSize / 1024);

				inputStream.close();
				inZip.close();
			}
			else
				return null;
		}
		catch (Exception e) 
		{ 
			// An exception is only printed, and the counts gathered so far are still returned.
			e.printStackTrace(); 
		}

		return zipInfo;
	}

	/**
	 * @ param path 文件所在在sddcard或者手机内存的路径
	 * @return 返回手机可用空间大小 （KB）
	 */
	private int getStorageFreeSpace(String path)
	{
		StatFs statFs = new StatFs(path);
		// The product is taken as a long so it cannot overflow an int before dividing. For example
		// 4096-byte blocks times 250,000 free blocks is 1,024,000,000 bytes, or 1,000,000 KB.
		return (int) ((long) statFs.getBlockSize() * statFs.getAvailableBlocks() / 1024);
	}

}
