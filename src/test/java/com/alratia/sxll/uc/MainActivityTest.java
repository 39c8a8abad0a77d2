/*
 * Exercises MainActivity's launch paths against the stub GameServer: login and the index page
 * fetch, the no-network dialog, unzipping bundled assets, downloading newer resources listed in
 * res_server.cfg, the apk update and the network watcher. Every test starts from freshStart. Tests
 * that need other server content copy the default www folder into a temporary folder, edit its
 * res_server.cfg and serve that copy, and the After method points the server back at the default
 * folder. Results are read from dialogs matched by title, from the next started activity and from
 * the local config file under the resource root.
 */
package com.alratia.sxll.uc;

import static com.alratia.sxll.uc.AppTestSupport.freshStart;
import static com.alratia.sxll.uc.AppTestSupport.idle;
import static com.alratia.sxll.uc.AppTestSupport.waitFor;
import static com.alratia.sxll.uc.AppTestSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.uc.gamesdk.UCGameSDK;
import stubserver.GameServer;
import ucgamesdk.util.UCSdkConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The default folder the stub server serves; serverWith copies from it, and the After method
	 * restores it.
	 */
	private static final File WWW = new File(GameServer.SERVER_DIR, "www");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context app;

	@Before
	public void setUp() throws Exception
	{
		// DataManager is a singleton, so its login flag, version, URLs and config files would
		// otherwise carry over from the previous test.
		freshStart();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void serveTheDefaultFolderAgain()
	{
		// Tests that call GameServer.setRoot leave the server on another folder, so the next test
		// would otherwise see the wrong content.
		GameServer.setRoot(WWW);
	}

	private MainActivity launch()
	{
		// setup() takes the activity through create, start and resume, so whatever MainActivity
		// starts on launch is already under way when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Launches as the app comes back after a login: straight to unzip and update. */
	private MainActivity launchLoggedIn()
	{
		DataManager.getInstance().setLoginSuc(true);
		return launch();
	}

	private static String res(String key)
	{
		return DataManager.getInstance().getResRootPath() + key;
	}

	private static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	private AlertDialog waitForDialog(final int titleId) throws Exception
	{
		final String title = app.getString(titleId);
		// Only a showing dialog whose title equals the wanted text ends the wait, so an earlier or
		// dismissed dialog does not count. String.valueOf turns the CharSequence title, or null,
		// into a String for the comparison.
		waitFor("dialog " + title, 30000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void assertGameActivityStarted(MainActivity main) throws Exception
	{
		// The 30 second limit covers the background fetches and downloads made against the local
		// stub server.
		Intent next = waitForStartedActivity(main, 30000);
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
	}

	/** The server root copied, with res_server.cfg offering apk version 2. */
	private File serverWithNewApk() throws Exception
	{
		return serverWith("apk version = 1", "apk version = 2");
	}

	/** The server root copied, with one text of res_server.cfg replaced. */
	private File serverWith(String from, String to) throws Exception
	{
		File root = tmp.newFolder("www");
		// Files.walk lists directories as well, so only files are copied, and each parent is made
		// first. For example, www/res/js/game.js becomes res/js/game.js under the new root.
		for (File f : Files.walk(WWW.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new))
		{
			File copy = new File(root, WWW.toPath().relativize(f.toPath()).toString());
			copy.getParentFile().mkdirs();
			Files.copy(f.toPath(), copy.toPath());
		}
		File cfg = new File(root, "res/res_server.cfg");
		// replace changes every occurrence of the text; if the text is absent, the file is written
		// back unchanged.
		Files.write(cfg.toPath(), read(cfg.getPath()).replace(from, to).getBytes(StandardCharsets.UTF_8));
		return root;
	}

	@Test
	public void ucLoginFetchesTheIndexPageWithSidSizeAndChannel() throws Exception
	{
		MainActivity main = launch();
		View login = main.findViewById(R.id.loginBtn);
		assertEquals(View.VISIBLE, login.getVisibility());

		login.performClick();
		String url = DataManager.getInstance().getIndexHtmlUrl();
		// The sid is URL-encoded in UTF-8, so the expected query matches the form in which it
		// appears in the URL.
		String sid = java.net.URLEncoder.encode(UCGameSDK.defaultSDK().getSid(), "UTF-8");
		// Pattern.quote makes the base URL and the sid literal; only w and h are left as digit
		// patterns because they depend on the screen size.
		assertTrue(url, url.matches(java.util.regex.Pattern.quote(app.getString(R.string.msg_index_html_url) + "?sid=" + sid)
				+ "&w=\\d+&h=\\d+&cf=uc"));

		assertGameActivityStarted(main);
		// The fetched page is saved as the index file under the resource root and must equal the
		// server's index.html when both are read as UTF-8 text.
		assertEquals(read(new File(WWW, "index.html").getPath()), read(res(DataManager.INDEX_HTML_NAME)));
		assertEquals("file://" + new File(res(DataManager.INDEX_HTML_NAME)).getAbsolutePath(), DataManager.getInstance().getGameUrl());
	}

	@Test
	public void withoutNetworkTheDialogOffersSettingsAndQuit() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the launch find no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = launch();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_alert_dialog_network_abnormal), shadowOf(dialog).getMessage());
		assertEquals(app.getString(R.string.cmd_quit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// The login button stays hidden while the network dialog is shown.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.loginBtn).getVisibility());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted to the main looper before the started activity is
		// read.
		idle();
		// The settings screen is opened for a result, so it is read from the started-for-result
		// queue.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aFailedIndexFetchShowsItsDialog() throws Exception
	{
		// An empty folder makes every request fail, here the index page fetch.
		GameServer.setRoot(tmp.newFolder("empty"));
		MainActivity main = launch();
		main.findViewById(R.id.loginBtn).performClick();

		waitForDialog(R.string.msg_alert_dialog_fetch_index_html_fail);
		// A failed fetch leaves no index file behind.
		assertFalse(new File(res(DataManager.INDEX_HTML_NAME)).exists());
	}

	@Test
	public void firstStartUnzipsTheAssetsThenFailsWithoutServerConfig() throws Exception
	{
		// With an empty server folder, the bundled assets still unzip, but the server config
		// cannot be fetched.
		GameServer.setRoot(tmp.newFolder("empty"));
		launchLoggedIn();

		waitForDialog(R.string.msg_alert_dialog_fail_to_get_server_cfg);
		assertTrue(new File(res("js/game.js")).exists());
		assertTrue(new File(res("keepme1")).exists());
		ConfigFile4Asset local = new ConfigFile4Asset();
		local.read(res(DataManager.LOCAL_CFG_NAME));
		// The local config written from the bundled assets records version 1 and hash code 1 for
		// css/game.css, the values the update tests move past.
		assertEquals("1", local.getConfigValue("conf", "assets version"));
		assertEquals("1", local.getConfigAsset("resources", "css/game.css").getHashCode());
	}

	@Test
	public void updateDownloadsNewerFilesAndOpensTheGame() throws Exception
	{
		// With the default server folder, the server config lists newer resources, and these are
		// downloaded before the game opens.
		MainActivity main = launchLoggedIn();

		assertGameActivityStarted(main);
		assertEquals(read(new File(WWW, "res/js/game.js").getPath()), read(res("js/game.js")));
		assertEquals(read(new File(WWW, "res/data/level 1.json").getPath()), read(res("data/level 1.json")));
		ConfigFile4Asset local = new ConfigFile4Asset();
		local.read(res(DataManager.LOCAL_CFG_NAME));
		// After the update, the local config holds the server's version 2 and the new hash codes,
		// and each stored md5 is that of the file now on disk.
		assertEquals("2", local.getConfigValue("conf", "assets version"));
		assertEquals("2", local.getConfigAsset("resources", "sound/bg.wav").getHashCode());
		assertEquals(MD5.md5sum(res("js/game.js")), local.getConfigAsset("resources", "js/game.js").getMd5());
	}

	@Test
	public void theLastConfigLineCountsWithoutItsNewline() throws Exception
	{
		// Removing the newline after bg.wav's entry leaves that entry ending the file with no line
		// end; its hash code 2 must still reach the local config.
		GameServer.setRoot(serverWith("bg.wav = 2|2\n", "bg.wav = 2|2"));
		assertGameActivityStarted(launchLoggedIn());
		ConfigFile4Asset local = new ConfigFile4Asset();
		local.read(res(DataManager.LOCAL_CFG_NAME));
		assertEquals("2", local.getConfigAsset("resources", "sound/bg.wav").getHashCode());
	}

	@Test
	public void aFileThatNeverMatchesItsMd5FailsTheUpdate() throws Exception
	{
		// One checksum in the server config is replaced, so the downloaded file never matches it;
		// the update stops, and js/game.js keeps its old hash code 1 locally.
		GameServer.setRoot(serverWith("6a7bcfe23b5d75eff67c5c39a3d071c1", "00000000000000000000000000000000"));
		launchLoggedIn();

		waitForDialog(R.string.msg_alert_dialog_fail_to_download_res);
		ConfigFile4Asset local = new ConfigFile4Asset();
		local.read(res(DataManager.LOCAL_CFG_NAME));
		assertEquals("1", local.getConfigAsset("resources", "js/game.js").getHashCode());
	}

	@Test
	public void backWhileDownloadingAsksAndReturnLetsItGoOn() throws Exception
	{
		final MainActivity main = launchLoggedIn();
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// onKeyDown is sent on every poll until it returns true and a dialog exists, so the back
		// key lands while a download is running rather than before.
		waitFor("a download", 30000, () -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back) && ShadowDialog.getLatestDialog() != null);

		AlertDialog dialog = waitForDialog(R.string.msg_alert_dialog_download_canel);
		// The negative button on the cancel dialog lets the download go on; it then finishes and
		// opens the game.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertGameActivityStarted(main);
	}

	@Test
	public void aNewerApkNotSignedLikeTheAppFails() throws Exception
	{
		// serverWithNewApk offers apk version 2, so the update dialog follows the asset update.
		GameServer.setRoot(serverWithNewApk());
		launchLoggedIn();

		// Confirming downloads sxll.apk. The installed package has no signatures set to match the
		// archive, so the failure dialog shows, but the file stays under the resource root.
		waitForDialog(R.string.msg_alert_dialog_update_apk).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog(R.string.msg_alert_dialog_update_apk_fail);
		assertTrue(new File(res("sxll.apk")).exists());
	}

	@Test(timeout = 60000)
	public void aNewerApkFoundWhileTheScreenIsStoppedIsAskedFor() throws Exception
	{
		GameServer.setRoot(serverWithNewApk());
		// the update check, the first task once the assets are fetched, waits for the test
		final List<Runnable> held = new java.util.concurrent.CopyOnWriteArrayList<Runnable>();
		// Each task runs on its own new thread until the file keepme plus the current version
		// exists under the resource root; tasks submitted after that are kept in held for the test
		// to run.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			if (new File(res("keepme" + DataManager.getInstance().getVersion())).exists())
				held.add(task);
			else
				new Thread(task).start();
		});
		try
		{
			DataManager.getInstance().setLoginSuc(true);
			// setup leaves the activity resumed while the background tasks run.
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			waitFor("the update check", 30000, () -> !held.isEmpty());
			Thread check = new Thread(held.get(0));
			check.start();
			// join waits for the check's background work; its result is posted to the main looper
			// and delivered only during waitForDialog, after the stop below.
			check.join();

			// its answer arrives while the screen is stopped: the dialog shows at once, the screen's
			// thread not left waiting for a restart that only it could run
			controller.pause().stop();
			long start = System.currentTimeMillis();
			waitForDialog(R.string.msg_alert_dialog_update_apk);
			// The dialog must come within the wait rather than only after the 30 second limit,
			// which is what a main thread blocked on a restart would give.
			assertTrue(System.currentTimeMillis() - start < 30000);
			controller.restart();
		}
		finally
		{
			// Clearing the override in finally puts the default executor back for later tests,
			// even when a wait fails.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	@Test
	public void aNewerApkSignedLikeTheAppIsHandedToTheInstaller() throws Exception
	{
		GameServer.setRoot(serverWithNewApk());
		PackageManager pm = app.getPackageManager();
		Signature[] signatures = { new Signature("0a1b2c3d") };
		// The installed package and the downloaded archive get the same signature array, so the
		// archive passes the signature comparison.
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
		MainActivity main = launchLoggedIn();
		AlertDialog ask = waitForDialog(R.string.msg_alert_dialog_update_apk);

		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = signatures;
		// The archive info is keyed by the absolute path of sxll.apk, so a lookup of that path
		// returns it.
		shadowOf(pm).setPackageArchiveInfo(new File(res("sxll.apk")).getAbsolutePath(), archive);
		SecurityManager before = System.getSecurityManager();
		// This manager allows every permission but turns System.exit into a SecurityException, so
		// the exit ends the click instead of the test JVM.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission perm)
			{
			}

			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("the install intent", 30000, () -> shadowOf(main).peekNextStartedActivity() != null);
		}
		catch (SecurityException exited)
		{
			// _installApk closes the app once the installer is asked
		}
		finally
		{
			// The previous manager is restored in finally, whether the wait returned or the exit
			// exception cut it short.
			System.setSecurityManager(before);
		}
		// The install intent is recorded before the exit, so it can be read in either case.
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + new File(res("sxll.apk")).getAbsolutePath(), install.getDataString());
	}

	@Test
	public void theNetworkWatcherShowsItsDialogOnlyWhenTheNetworkIsLost() throws Exception
	{
		final MainActivity main = launch();
		// The wait looks for a receiver that the activity's own base context registered for
		// CONNECTIVITY_ACTION, so the broadcasts below reach that watcher.
		waitFor("the network watcher", 30000, () -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
				.stream().anyMatch(w -> w.getContext() == main.getBaseContext() && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));

		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// The shadow network starts out connected, so this broadcast brings up no dialog.
		assertEquals(null, ShadowDialog.getLatestDialog());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Once both the mobile and the wifi network are marked disconnected, the next broadcast
		// must bring up the network dialog.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
					true, NetworkInfo.State.DISCONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals(app.getString(R.string.msg_alert_dialog_network_abnormal), shadowOf(dialog).getMessage());
	}

	@Test
	public void downjoyLoginFetchesTheIndexPageWithMidTokenAndChannel() throws Exception
	{
		// chanel_flag is static, so it is reset in finally to keep other tests in UC_SDK_MODE.
		UCSdkConfig.chanel_flag = UCSdkConfig.DJ_SDK_MODE;
		try
		{
			MainActivity main = launch();
			String url = DataManager.getInstance().getIndexHtmlUrl();
			// No click is made here: the index URL is already set once the launch is done, and its
			// query carries a numeric mid, a word-character token and cf=dj.
			assertTrue(url, url.matches(java.util.regex.Pattern.quote(app.getString(R.string.msg_index_html_url))
					+ "\\?mid=\\d+&token=\\w+&w=\\d+&h=\\d+&cf=dj"));
			assertGameActivityStarted(main);
		}
		finally
		{
			UCSdkConfig.chanel_flag = UCSdkConfig.UC_SDK_MODE;
		}
	}
}
