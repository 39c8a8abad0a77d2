/*
 * Checks rules of the bundled SDK classes: JSON parsing and HTML dumps of friend lists and
 * persons, friend rows in the FriendsModeProvider database, platform id checks in AppInfoConfig,
 * and login reports sent to the stub server's open API. Each test builds its inputs directly and
 * reads results back through getters, a database cursor or the server's list of recorded reports.
 */
package com.tencent.android.sdk;

import static com.alratia.sxll.uc.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.android.sdk.common.ReportLoginInfo;
import com.tencent.android.sdk.qzoneutil.FriendsModeProvider;
import com.tencent.android.sdk.qzoneutil.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

	@Test
	public void friendListsAndPersonsComeFromJsonAndDumpAsHtml() {
		// A list needs totalResults: with it and no entries, the list is empty and itemsPerPage
		// stays null. With only itemsPerPage, or with an empty string, parsing gives null.
		FriendList empty = FriendList.fromJsonString("{\"totalResults\":0}");
		assertEquals(0, empty.getFriendList().size());
		assertNull(empty.getItemsPerPage());
		assertNull(FriendList.fromJsonString("{\"itemsPerPage\":2}"));
		assertNull(FriendList.fromJsonString(""));

		FriendList list = FriendList.fromJsonString("{\"totalResults\":2,\"itemsPerPage\":2,\"entry\":["
				+ "{\"id\":\"A\",\"displayName\":\"Tom & <Jerry>\",\"thumbnailUrl\":\"http://x/a.png?s=1&t=2\"},"
				+ "{\"id\":\"B\",\"nickname\":\"Bo\"}]}");
		assertEquals(2, list.getFriendList().size());
		assertEquals("Tom & <Jerry>", list.getFriendList().get(0).getNickname());
		// The dump escapes &, < and > in names and URLs as HTML entities, shows displayName when
		// given and nickname otherwise, and leaves src empty for an entry without a thumbnail.
		assertEquals("<ul class=\"qq-group-detail\"><li><label><img src=\"http://x/a.png?s=1&amp;t=2\" alt=\"正加载...\" "
				+ "height=\"37\"  width=\"37\" class=\"photo\"/>Tom &amp; &lt;Jerry&gt;</label></li><li><label><img src=\"\" alt=\"正加载...\" "
				+ "height=\"37\"  width=\"37\" class=\"photo\"/>Bo</label></li></ul>", list.dumpStr());

		// A person must be wrapped in an entry object; the bare fields give null.
		assertNull(Person.fromJsonString("{\"id\":\"A\"}"));
		Person p = Person.fromJsonString("{\"entry\":{\"id\":\"A\",\"displayName\":\"Ann\",\"thumbnailUrl\":\"a.png\",\"gender\":\"女\",\"sqq\":\"TRUE\",\"yellow\":\"high\","
				+ "\"yellowLevel\":\"3\",\"addresses\":{\"formatted\":\"深圳\"}}}");
		// A yellow value of "high" is not kept, so getYellow is null, while yellowLevel 3 still
		// appears in the dump.
		assertNull(p.getYellow());
		assertEquals("<ul class=\"self-info\"> <li><label><img src=\"a.png\" alt=\"正加载...\" height=\"45\"  width=\"45\" "
				+ "class=\"photo\"/>Ann</label></li></ul><ul>"
				+ "<li><label><span class= \"attrKey\">性别</span><span class=\"attrValue\">女</span></label></li>"
				+ "<li><label><span class= \"attrKey\">地址</span><span class=\"attrValue\">深圳</span></label></li>"
				+ "<li><label><span class= \"attrKey\">开通超Q</span><span class=\"attrValue\">是</span></label></li>"
				+ "<li><label><span class= \"attrKey\">黄钻等级</span><span class=\"attrValue\">3</span></label></li></ul>", p.dumpStr());
	}

	private static Vector<UserInfo> friends(String... idsAndIconUrls) {
		Vector<UserInfo> list = new Vector<UserInfo>();
		// Arguments must come in pairs of open id and icon URL.
		for (int i = 0; i < idsAndIconUrls.length; i += 2) {
			UserInfo u = new UserInfo();
			u.sOpenId = idsAndIconUrls[i];
			u.sIconUrl = idsAndIconUrls[i + 1];
			u.sInvitated = "0";
			list.add(u);
		}
		return list;
	}

	private static Map<String, String> iconUrls(FriendsModeProvider provider, SQLiteDatabase db) {
		Map<String, String> urls = new TreeMap<String, String>();
		Cursor c = provider.getAllFriendsCursor(db);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// String.valueOf turns a null icon URL into the text "null", which the expected maps
			// use.
			urls.put(c.getString(FriendsModeProvider.ALLFRIENDS_OPENID_INDEX), String.valueOf(c.getString(FriendsModeProvider.ALLFRIENDS_ICON_URL_INDEX)));
		}
		c.close();
		return urls;
	}

	@Test
	public void friendRowsSkipEmptyAvatarsAndAFailedWriteEndsItsTransaction() {
		FriendsModeProvider provider = new FriendsModeProvider(RuntimeEnvironment.getApplication(), null, "RULES");
		SQLiteDatabase db = provider.getWritableDatabase();
		// Both friends start with no icon URL.
		provider.addAllFriends(friends("A", null, "B", null), db);

		// A has neither an icon URL nor an icon time; B's avatar is still saved
		provider.updateListUserAvatar(friends("A", "", "B", "http://x/b.png"), db);
		// Neither the update nor the failed insert below may leave a transaction open on the
		// shared database.
		assertFalse(db.inTransaction());
		assertEquals(Map.of("A", "null", "B", "http://x/b.png"), iconUrls(provider, db));

		// a friend without an open id fails the whole list, which is rolled back
		provider.addAllFriends(friends("C", null, null, null), db);
		assertFalse(db.inTransaction());
		// The rows are unchanged, so C, which came before the failing row in the same list, was
		// not kept.
		assertEquals(Map.of("A", "null", "B", "http://x/b.png"), iconUrls(provider, db));
		db.close();
	}

	@Test
	public void platformIdsThatAreNotNumbersBecome1003() {
		AppInfoConfig.setPLATFORM_ID("2001");
		assertEquals("2001", AppInfoConfig.getPLATFORM_ID());
		// null, an empty string, text with letters and an eleven-digit number all give 1003, while
		// a numeric id such as 2001 is kept as given.
		for (String bad : new String[] { null, "", "12a", "99999999999" }) {
			AppInfoConfig.setPLATFORM_ID(bad);
			assertEquals("1003", AppInfoConfig.getPLATFORM_ID());
		}
	}

	@Test
	public void loginReportsGoToTheServerWithTheirCodes() throws Exception {
		// This class does not use freshStart, so the server is started here.
		GameServer.start();
		final List<String> reports = GameServer.openApi.reports;
		// The report list belongs to the server and may already hold reports from earlier tests,
		// so only the entries after before are compared.
		final int before = reports.size();
		ReportLoginInfo report = ReportLoginInfo.getInstance();
		report.reportSucc("GNT");
		report.reportFail("cvt");
		report.reportSuccSelfInfo("lgt", 7, "flag");
		report.reportFailSelfInfo("gnt", 8, "flag");
		report.reportSucc("other");
		report.reportFail("");

		// Reports arrive from other threads in no set order: the wait needs four, the sleep gives
		// any extra report time to arrive so the equality would catch it, and the copy is sorted
		// before the comparison.
		waitFor("the reports", 30000, () -> reports.size() >= before + 4);
		Thread.sleep(300);
		List<String> sent = new java.util.ArrayList<String>(reports.subList(before, reports.size()));
		java.util.Collections.sort(sent);
		// Six calls give four reports: "other" and the empty code send nothing, and each of the
		// other codes maps to the number and suffix shown.
		assertEquals(List.of("login:1002&login_gettoken_succ", "login:1005&login_connect_fail", "login:7&flag&login_succ",
				"login:8&flag&login_gettoken_fail"), sent);
	}
}
