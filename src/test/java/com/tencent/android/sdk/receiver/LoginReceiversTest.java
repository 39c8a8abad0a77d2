/*
 * Robolectric tests for the login receivers. They cover a broadcast from the game hall, handled
 * through ReceiverManager and ReceiverGameHallHandler, a sign-in through the library helper, and
 * failure codes fed straight to ResultFromMiddleJar. Each test starts from a logged-out Tencent
 * session whose context is a fresh activity. It then checks the session fields, what reached the
 * RecordingSdkHandler, toasts and dialogs, and what the stub server recorded.
 */
package com.tencent.android.sdk.receiver;

import static com.alratia.sxll.uc.AppTestSupport.idle;
import static com.alratia.sxll.uc.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;

import com.tencent.android.sdk.RecordingSdkHandler;
import com.tencent.android.sdk.Tencent;
import com.tencent.sdk.snsjar.Sdk2OpenSns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LoginReceiversTest {

	private Activity game;
	private ReceiverManager receiverManager;

	@Before
	public void setUp() throws Exception {
		GameServer.start();
		// Tencent is a singleton, so the previous test's login would otherwise still be in place
		// here.
		Tencent.getInstance().doRequestLogout();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		Tencent.setmContext(game);
	}

	@After
	public void tearDown() {
		// Only hallBroadcast sets receiverManager, so tests that send no broadcast have nothing to
		// unregister.
		if (receiverManager != null) {
			receiverManager.unregisterResultReceiver();
		}
	}

	/**
	 * Registers a receiver whose handler forwards to a new recording handler, then sends the
	 * hall's login intent with the given RESULT_ID. idle() runs the main looper so the broadcast
	 * is handled before this returns.
	 */
	private RecordingSdkHandler hallBroadcast(int resultId) {
		RecordingSdkHandler forward = new RecordingSdkHandler();
		receiverManager = new ReceiverManager(game);
		receiverManager.setResultHandler(new ReceiverGameHallHandler(forward));
		receiverManager.registerResultReceiver();
		// The first test expects the two byte arrays to appear in the session as hex joined by
		// '#': {0x0a, 0x1b} gives "0A1B" and {0xff} gives "FF", hence "0A1B#FF".
		game.sendBroadcast(new Intent("com.tencent.qqgame.action.hallreceiver").putExtra("MSG_ID", 2)
				.putExtra("GAME_ID", 1).putExtra("RESULT_ID", resultId)
				.putExtra("HALL_PROXYARRAY", new String[] { "proxy-a", "proxy-b" })
				.putExtra("STARTGAME_TOKEN", "hall-token").putExtra("STARTGAME_TOKENSECRET", "hall-secret")
				.putExtra("STARTGAME_USERID", "HALLUSER").putExtra("HALL_CHANNE", "hall")
				.putExtra("HALL_INNERCHANNLE", "pay").putExtra("channelId", "77")
				.putExtra("HALL_MSF_D3A_ST", new byte[] { 0x0a, 0x1b }).putExtra("HALL_encryptA8AuthData", new byte[] { (byte) 0xff }));
		idle();
		return forward;
	}

	@Test
	public void theGameHallsBroadcastLogsInAndGetsANewAccessToken() throws Exception {
		// The server runs once for the whole run and keeps every report, so only the reports after
		// this count belong to this test.
		int reports = GameServer.openApi.reports.size();
		final RecordingSdkHandler forward = hallBroadcast(0);

		Tencent session = Tencent.getInstance();
		assertEquals("HALLUSER", session.getUserId());
		assertEquals("77", session.getCommonChannelId());
		assertEquals("0A1B#FF", session.getA8Info());
		assertNotNull(session.getProfileProvider());
		// The new token comes back asynchronously from the stub server; waitFor polls for up to 30
		// seconds.
		waitFor("the new access token", 30000, () -> forward.successes.size() == 1);
		// The stub's token is a UUID without dashes, so it matches \w+.
		assertTrue(forward.successes.get(0), forward.successes.get(0).matches("200 \\{.*\"openid\":\"HALLUSER\",\"access_token\":\"\\w+\"}"));
		waitFor("the report", 30000, () -> GameServer.openApi.reports.size() > reports);
		// The stub records a report as type, a colon, then info.
		assertEquals("login:1000&login_succ", GameServer.openApi.reports.get(reports));
	}

	@Test
	public void anErrorFromTheGameHallShowsItsMessage() {
		RecordingSdkHandler forward = hallBroadcast(2);
		// With RESULT_ID 2 a toast carries the code in brackets, no user is set and nothing is
		// forwarded.
		assertEquals("游戏ID错误(2)", ShadowToast.getTextOfLatestToast());
		assertNull(Tencent.getInstance().getUserId());
		assertTrue(forward.successes.isEmpty() && forward.failures.isEmpty());
	}

	@Test
	public void theSignInLibraryLogsInOnFourAfterTen() {
		RecordingSdkHandler forward = RecordingSdkHandler.loginThroughSignInLibrary(game);
		// After the library sign-in the session's user id is the library's open id.
		assertEquals(Sdk2OpenSns.getInstance().getOpenId(), Tencent.getInstance().getUserId());
		assertNotNull(Tencent.getInstance().getProfileProvider());
		assertEquals("[4 login_succ]", forward.successes.toString());
	}

	@Test
	public void failedSignInsLogOutAndFail() {
		// Each round signs in first, so the logout that the failure code causes can be seen.
		for (int code : new int[] { -1, 0, -9001 }) {
			RecordingSdkHandler.loginThroughSignInLibrary(game);
			RecordingSdkHandler forward = new RecordingSdkHandler();
			ResultFromMiddleJar result = new ResultFromMiddleJar(forward);
			// Message.obtain sets what to the code, and handleMessage runs synchronously; 0 is
			// treated as a failure here too.
			result.handleMessage(Message.obtain(result, code));

			assertNull(Tencent.getInstance().getUserId());
			assertNull(Tencent.getInstance().getProfileProvider());
			assertEquals(code, forward.failures.get(0).getInternalErrorCode());
		}
		// Only the latest dialog is checked, after all three codes.
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络无法连接", shadowOf(exit).getMessage());
	}
}
