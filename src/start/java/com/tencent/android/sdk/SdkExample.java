package com.tencent.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.widget.GridView;
import android.widget.TextView;

import com.alratia.sxll.uc.AppTestSupport;
import com.tencent.android.sdk.receiver.ResultFromMiddleJar;
import com.tencent.android.sdk.view.InviteContactGridActivity;
import com.tencent.android.sdk.view.WeiboShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

/**
 * An example of a game using the bundled social SDK, run under Robolectric against the stub
 * server: it logs the player in through the sign-in library, lists the friends to invite and
 * shares a text on weibo, printing what each step shows. Run it with: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample
{
	@Test
	public void run() throws Exception
	{
		// The server comes first: the login and every Open API call go to it.
		GameServer.start();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();

		// 1. the sign-in library: 10 asks it to sign in, 4 is its answer once it is done
		OpenApiSdk.setmContext(game);
		ResultFromMiddleJar login = new ResultFromMiddleJar(new SdkHandler()
		{
			public void onSuccess(String rspContent, int statusCode)
			{
				System.out.println("login: " + statusCode + " " + rspContent + ", player " + Tencent.getInstance().getUserId());
			}

			public void onFailure(SdkCallException e)
			{
				System.out.println("login failed: " + e.getErrorMessage());
			}
		});
		// Handled directly on this thread, in order: first the ask, then the answer.
		login.handleMessage(Message.obtain(login, 10));
		login.handleMessage(Message.obtain(login, 4));

		// 2. the friends to invite, once the server has answered
		Activity invite = Robolectric.buildActivity(InviteContactGridActivity.class).setup().get();
		GridView grid = (GridView) invite.findViewById(R.id.grid01);
		// Waits until every item is laid out, not just the first: children present, as many as the
		// adapter holds.
		AppTestSupport.waitFor("the friend list", 30000, () -> grid.getChildCount() > 0 && grid.getChildCount() == grid.getCount());
		System.out.println("invite: " + ((TextView) invite.findViewById(R.id.textView2)).getText());
		for (int i = 0; i < grid.getChildCount(); i++)
			System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(R.id.textView1)).getText() + " "
					+ ((TextView) grid.getChildAt(i).findViewById(R.id.inviteFlagText)).getText());

		// 3. a text shared on weibo
		Intent intent = new Intent(game, WeiboShareActivity.class).putExtra(WeiboShareActivity.SELF_CONTENT_KEY, "今天打过了第一关");
		Activity share = Robolectric.buildActivity(WeiboShareActivity.class, intent).setup().get();
		// Reset first, so an earlier toast can't pass for the share's answer.
		ShadowToast.reset();
		share.findViewById(R.id.Btn_wb_share).performClick();
		AppTestSupport.waitFor("the share's answer", 30000, () -> ShadowToast.getTextOfLatestToast() != null);
		System.out.println("weibo share: " + ShadowToast.getTextOfLatestToast());
	}
}
