/*
 * Robolectric tests for sharing a picture (ShareAppWithPicActivity) and a text
 * (WeiboShareActivity). Each test starts signed in through the library helper with toasts cleared.
 * The helpers build the activity from intent extras and click its share button. The results are
 * read from the latest toast and from the last entry the stub server recorded. Local checks
 * (missing, too large, empty, too long) answer at once. The weibo check answers only after a
 * server call, so those results are awaited.
 */
package com.tencent.android.sdk.view;

import static com.alratia.sxll.uc.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.sdk.R;
import com.tencent.android.sdk.RecordingSdkHandler;
import com.tencent.android.sdk.Tencent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ShareActivitiesTest {

	/**
	 * Holds the files for the missing and oversized cases; JUnit deletes them after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		GameServer.start();
		RecordingSdkHandler.loginThroughSignInLibrary(app);
		// Without this, a toast left from the sign-in could satisfy a waitForToast.
		ShadowToast.reset();
	}

	private static void waitForToast(final String text) throws Exception {
		// Polls for up to 30 seconds until the latest toast equals the text exactly.
		waitFor("toast " + text, 30000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Map<String, String> lastShared() {
		// The server's list spans all tests, so this is the current test's entry only once its
		// success toast has been awaited. On an empty list it throws.
		return GameServer.openApi.shared.get(GameServer.openApi.shared.size() - 1);
	}

	private Activity sharePic(String content, File pic) {
		Intent intent = new Intent(app, ShareAppWithPicActivity.class)
				.putExtra(ShareAppWithPicActivity.CONTENT_BUNDLE_KEY, content)
				.putExtra(ShareAppWithPicActivity.FILEPATH_BUNDLE_KEY, pic.getPath());
		Activity share = Robolectric.buildActivity(ShareAppWithPicActivity.class, intent).setup().get();
		share.findViewById(R.id.button1).performClick();
		return share;
	}

	private Activity weibo(String content) {
		Intent intent = new Intent(app, WeiboShareActivity.class).putExtra(WeiboShareActivity.SELF_CONTENT_KEY, content);
		Activity share = Robolectric.buildActivity(WeiboShareActivity.class, intent).setup().get();
		share.findViewById(R.id.Btn_wb_share).performClick();
		return share;
	}

	@Test
	public void sharesAPicture() throws Exception {
		File pic = new File(GameServer.SERVER_DIR, "avatar/red.png");
		sharePic("来一起玩", pic);
		waitForToast(app.getString(R.string.share_pic_succeed));
		assertEquals("来一起玩", lastShared().get("content"));
		// The picture reaches the server as the Base64 of the file's bytes.
		assertEquals(java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(pic.toPath())), lastShared().get("pic"));
	}

	@Test
	public void aPictureThatIsMissingTooLargeOrWithoutWeiboIsNotShared() throws Exception {
		// The missing-file toast is checked right after the click, without waiting.
		sharePic("x", new File(tmp.getRoot(), "missing.png"));
		assertEquals(app.getString(R.string.share_pic_not_exist), ShadowToast.getTextOfLatestToast());

		File large = tmp.newFile("large.png");
		RandomAccessFile raf = new RandomAccessFile(large, "rw");
		// One byte past 2 MiB: 2 * 1024 * 1024 + 1 = 2097153 bytes.
		raf.setLength(2 * 1024 * 1024 + 1);
		raf.close();
		sharePic("x", large);
		assertEquals(app.getString(R.string.share_pic_too_large), ShadowToast.getTextOfLatestToast());

		// The stub server looks up weibo.flag.<openid> before the default weibo.flag, so this id
		// gets its own flag and the share ends at weibo_not_notify.
		Tencent.getInstance().setUserId("NOWEIBO");
		sharePic("x", new File(GameServer.SERVER_DIR, "avatar/red.png"));
		waitForToast(app.getString(R.string.weibo_not_notify));
	}

	@Test
	public void sharesAText() throws Exception {
		weibo("今天打过了第一关");
		waitForToast("微博分享成功");
		assertEquals("weibo_share", lastShared().get("call"));
		assertEquals("今天打过了第一关", lastShared().get("content"));
	}

	@Test
	public void aTextThatIsEmptyTooLongOrWithoutWeiboIsNotShared() throws Exception {
		weibo("");
		// An empty text gets the prompt to enter content.
		assertEquals("请输入您要分享的内容...", ShadowToast.getTextOfLatestToast());

		// 101 characters, one over the 100 named in the toast.
		weibo("字".repeat(101));
		assertEquals("最多分享100个字符啦...", ShadowToast.getTextOfLatestToast());

		Tencent.getInstance().setUserId("NOWEIBO");
		weibo("x");
		waitForToast(app.getString(R.string.weibo_not_notify));
	}
}
