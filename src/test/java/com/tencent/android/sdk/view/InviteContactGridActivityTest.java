/*
 * Robolectric tests for the invite grid, run against friends, an invite quota and invited flags
 * that the stub Open API server keeps. The main test reads the grid's cursor columns and its
 * cells. A second screen is opened before any invite, so its rows stay stale. That lets the test
 * see a repeat invite refused by the server, an invite-all click that stops when the quota runs
 * out, and avatars saved to files.
 */
package com.tencent.android.sdk.view;

import static com.alratia.sxll.uc.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alratia.sxll.uc.AppTestSupport;
import com.tencent.android.sdk.R;
import com.tencent.android.sdk.RecordingSdkHandler;
import com.tencent.android.sdk.Tencent;
import com.tencent.android.sdk.qzoneutil.FaceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class InviteContactGridActivityTest {

	@Before
	public void setUp() throws Exception {
		GameServer.start();
		Tencent.getInstance().doRequestLogout();
	}

	/**
	 * Walks every row of the adapter's cursor. On an empty cursor moveToFirst fails and
	 * isAfterLast is true, so the list is empty.
	 */
	private static List<String> column(GridView grid, int index) {
		List<String> values = new ArrayList<String>();
		Cursor c = ((InviteContactGridActivity.GridAdapter) grid.getAdapter()).getCursor();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			values.add(c.getString(index));
		}
		return values;
	}

	/**
	 * Only looks at cells laid out in the grid, matched by the nickname text, and fails the test
	 * if none matches.
	 */
	private static View cell(GridView grid, String nick) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (nick.equals(((TextView) cell.findViewById(R.id.textView1)).getText().toString())) {
				return cell;
			}
		}
		throw new AssertionError("no cell for " + nick);
	}

	private static String flag(GridView grid, String nick) {
		return ((TextView) cell(grid, nick).findViewById(R.id.inviteFlagText)).getText().toString();
	}

	@Test
	public void withNobodyLoggedInItCloses() {
		// setUp logged out, so the screen toasts the user-info error and finishes.
		Activity invite = Robolectric.buildActivity(InviteContactGridActivity.class).setup().get();
		assertEquals(invite.getString(R.string.userinfo_error_message), ShadowToast.getTextOfLatestToast());
		assertTrue(invite.isFinishing());
	}

	@Test
	public void listsFriendsByPinyinInvitesUntilTheQuotaIsUsedUpAndShowsAvatars() throws Exception {
		RecordingSdkHandler.loginThroughSignInLibrary(RuntimeEnvironment.getApplication());
		final InviteContactGridActivity invite = Robolectric.buildActivity(InviteContactGridActivity.class).setup().get();
		final GridView grid = (GridView) invite.findViewById(R.id.grid01);
		final TextView tips = (TextView) invite.findViewById(R.id.textView2);
		// The friends load asynchronously; five cells means the list arrived.
		waitFor("the friends", 30000, () -> grid.getChildCount() == 5);

		// Column 2 holds nicknames, sorted by pinyin: Chen, Li, Wang, Zhang, Zhao.
		assertEquals(List.of("陈静", "李娜", "王芳", "张伟", "赵磊"), column(grid, 2));
		// The tips text shows the remaining quota, 3, and the app name.
		assertEquals(invite.getString(R.string.invite_grid_tips, 3, invite.getString(R.string.app_name)), tips.getText().toString());
		assertEquals(invite.getString(R.string.invite_flag_text), flag(grid, "李娜"));
		assertEquals(invite.getString(R.string.noinvite_flag_text), flag(grid, "陈静"));
		// a second screen, left showing the friends as they were
		InviteContactGridActivity stale = Robolectric.buildActivity(InviteContactGridActivity.class).setup().get();
		final GridView staleGrid = (GridView) stale.findViewById(R.id.grid01);
		waitFor("the friends again", 30000, () -> staleGrid.getChildCount() == 5);

		cell(grid, "陈静").findViewById(R.id.itemfg).performClick();
		waitFor("the invite", 30000, () -> invite.getString(R.string.invite_flag_text).equals(flag(grid, "陈静")));
		assertEquals(invite.getString(R.string.invite_succeed), ShadowToast.getTextOfLatestToast());
		assertEquals(invite.getString(R.string.invite_grid_tips, 2, invite.getString(R.string.app_name)), tips.getText().toString());

		// the server refuses the second invite of the same friend: the cell stops waiting
		cell(staleGrid, "陈静").findViewById(R.id.itemfg).performClick();
		// The server answers ret 1 because the friend is already invited, so a failure toast
		// appears. The stale cell hides its spinner and then shows the invited flag.
		waitFor("the refusal", 30000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(stale.getString(R.string.invite_fail)));
		waitFor("the cell to stop waiting", 30000, () -> cell(staleGrid, "陈静").findViewById(R.id.inviteLoading).getVisibility() == View.INVISIBLE);
		assertEquals(invite.getString(R.string.invite_flag_text), flag(staleGrid, "陈静"));

		// the button invites the friends on screen not invited yet, as far as the quota goes
		invite.findViewById(R.id.ButtonInvite).performClick();
		// The remaining uninvited friends are 王芳, 张伟 and 赵磊, but only 2 invites are left. The
		// server handles them in order: 王芳 brings the quota to 1 and 张伟 to 0, and 赵磊 is skipped.
		// So column 5 ends with "0" for 赵磊 only.
		waitFor("the second invite", 30000, () -> tips.getText().toString().contains("0"));
		assertEquals(List.of("1", "1", "1", "1", "0"), column(grid, 5));

		// Cleared so the next assertion sees only the toast from this click.
		ShadowToast.reset();
		cell(grid, "赵磊").findViewById(R.id.itemfg).performClick();
		// No wait is needed: the quota-zero toast shows as soon as the cell is clicked.
		assertEquals(invite.getString(R.string.invite_count_0), ShadowToast.getTextOfLatestToast());

		final String account = Tencent.getInstance().getUserId();
		// Every friend id in column 1 must have its avatar file for this account, and 张伟's cell
		// must show a bitmap.
		waitFor("the avatars", 30000, () -> {
			for (String id : column(grid, 1)) {
				if (!new File(FaceUtil.uinToSDCardFileName(account, id)).exists()) {
					return false;
				}
			}
			return ((ImageView) cell(grid, "张伟").findViewById(R.id.imageView1)).getDrawable() instanceof BitmapDrawable;
		});
	}
}
