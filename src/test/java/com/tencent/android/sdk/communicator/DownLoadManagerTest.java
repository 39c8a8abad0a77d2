/*
 * Drives DownLoadManager.starDownLoadFile from a bare Activity against the stub server. A good apk
 * URL is saved under external storage and followed by an install intent. A missing file or an
 * unreachable port ends with the connection toast and the activity finishing. setUp starts the
 * server and reports external storage as mounted before each test.
 */
package com.tencent.android.sdk.communicator;

import static com.alratia.sxll.uc.AppTestSupport.waitFor;
import static com.alratia.sxll.uc.AppTestSupport.waitForStartedActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.tencent.android.sdk.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class DownLoadManagerTest {

	private Activity game;

	@Before
	public void setUp() throws Exception {
		GameServer.start();
		// Mounted storage lets the download be written under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void downloadsAnApkWithProgressAndAsksToInstallIt() throws Exception {
		DownLoadManager.getInstance().starDownLoadFile(game, "http://localhost:" + GameServer.PORT + "/res/sxll.apk", "DownLoad/", "game.apk");

		Intent install = waitForStartedActivity(game, 30000);
		File apk = new File(Environment.getExternalStorageDirectory(), "DownLoad/game.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Canonical files are compared because the path in the intent and the storage directory
		// may spell the same file differently.
		assertEquals(apk.getCanonicalFile(), new File(install.getData().getPath()).getCanonicalFile());
		assertArrayEquals(Files.readAllBytes(new File(GameServer.SERVER_DIR, "www/res/sxll.apk").toPath()), Files.readAllBytes(apk.toPath()));
		// The progress bar is gone from the activity once the completed screen is shown.
		waitFor("the completed screen", 30000, () -> game.findViewById(R.id.down_pb) == null);
	}

	@Test
	public void aUrlThatAnswersNothingShowsTheErrorAndCloses() throws Exception {
		DownLoadManager.getInstance().starDownLoadFile(game, "http://localhost:" + GameServer.PORT + "/res/none.apk", null, null);

		waitFor("the screen to close", 30000, () -> game.isFinishing());
		assertEquals(game.getString(R.string.comm_connect_exception), ShadowToast.getTextOfLatestToast());

		// a server that can't be reached ends the same way
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		final Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		// The reset means the assertion below sees only the toast from this second download.
		ShadowToast.reset();
		DownLoadManager.getInstance().starDownLoadFile(other, "http://localhost:" + closed.getLocalPort() + "/game.apk", null, null);
		waitFor("the other screen to close", 30000, () -> other.isFinishing());
		assertEquals(game.getString(R.string.comm_connect_exception), ShadowToast.getTextOfLatestToast());
	}
}
