/*
 * Keeps a per-account SQLite table of friends (open id, nick, pinyin, icon URL and time, invited
 * flag, sync time) and syncs it from lists of UserInfo. Each call gets its SQLiteDatabase from the
 * caller and first checks that it is open. addAllFriends replaces the whole list: it upserts every
 * entry through addOrUpdateUserInfoWithDB under one timestamp, then deletes rows holding any other
 * timestamp. The two updateListUser methods only patch rows that already exist.
 * getAllFriendsCursor and the three Vector methods are synchronized on the helper instance, so a
 * shared instance runs them one at a time.
 */
package com.tencent.android.sdk.qzoneutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

public class FriendsModeProvider extends SQLiteOpenHelper {

	public static final String FRIEND_DB_BASE_NAME = "friends_";

	/**
	 * Raising this number makes onUpgrade drop and rebuild the table, so each account database
	 * loses its stored friends when it is next opened.
	 */
	public static final int FRIEND_DB_VERSION = 8;

	public static final String ID_COL = "_id";
	public static final String OPENID_COL = "open_id";
	public static final String NICK_COL = "nick";
	public static final String PINYIN_COL = "pinyin";
	public static final String INFO_TIME_COL = "info_time";
	public static final String ICON_URL_COL = "icon_url";
	public static final String ICON_TIME_COL = "icon_time";
	public static final String IS_INVITED_COL = "invited";

	/**
	 * Positions of each column within ALLFRIENDS_COLUMS, used to index cursors from
	 * getAllFriendsCursor; reordering the array means updating these. pinyin and info_time are
	 * stored but are not in this projection.
	 */
	public static final int ALLFRIENDS_ID_INDEX = 0;
	public static final int ALLFRIENDS_OPENID_INDEX = 1;
	public static final int ALLFRIENDS_NICK_INDEX = 2;
	public static final int ALLFRIENDS_ICON_URL_INDEX = 3;
	public static final int ALLFRIENDS_ICON_TIME_INDEX = 4;
	public static final int ALLFRIENDS_INVITED_INDEX = 5;

	final public static String[] ALLFRIENDS_COLUMS = { ID_COL, OPENID_COL, NICK_COL, ICON_URL_COL,
			ICON_TIME_COL, IS_INVITED_COL };

	private static final String TABLE_ALL_FRIENDS = "allfriends";

	private static final String TAG = FriendsModeProvider.class.getSimpleName();

	/**
	 * Each account open id gets its own database file; for example, open id abc gives friends_abc.
	 */
	public FriendsModeProvider(Context context, SQLiteDatabase.CursorFactory factory, String accoutOpenId) {
		super(context, FRIEND_DB_BASE_NAME + accoutOpenId, factory, FRIEND_DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id as INTEGER PRIMARY KEY is assigned by SQLite on insert, and open_id has no unique
		// constraint, so keeping one row per friend depends on the lookup in
		// addOrUpdateUserInfoWithDB.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(TABLE_ALL_FRIENDS).append(" (");
		sb.append(ID_COL).append(" INTEGER PRIMARY KEY,");
		sb.append(OPENID_COL).append(" TEXT,");
		sb.append(NICK_COL).append(" TEXT,");
		sb.append(PINYIN_COL).append(" TEXT,");
		sb.append(ICON_URL_COL).append(" TEXT,");
		sb.append(ICON_TIME_COL).append(" INTEGER,");
		sb.append(INFO_TIME_COL).append(" INTEGER,");
		sb.append(IS_INVITED_COL).append(" INTEGER);");

		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is no migration: on any version change the table is dropped and recreated empty,
		// and it has to be refilled through addAllFriends.
		if (oldVersion == newVersion)
			return;
		String clearrTableSQL = new StringBuilder().append("DROP TABLE IF EXISTS ").append(TABLE_ALL_FRIENDS)
				.append(";").toString();
		db.beginTransaction();
		db.execSQL(clearrTableSQL);
		db.setTransactionSuccessful();
		db.endTransaction();
		this.onCreate(db);
	}

	public synchronized Cursor getAllFriendsCursor(SQLiteDatabase db) {
		Cursor c = null;
		// Returns null when db is closed; otherwise rows come ordered by pinyin ascending, and the
		// caller owns the cursor and must close it.
		if (db.isOpen())
			c = db.query(TABLE_ALL_FRIENDS, ALLFRIENDS_COLUMS, null, null, null, null, PINYIN_COL + " asc");
		return c;
	}

	public synchronized void updateListUserInvitated(Vector<UserInfo> friendsList, SQLiteDatabase db) {
		// Only sets the invited column on rows whose open_id matches; friends with no row are
		// skipped, not inserted.
		if (friendsList == null || friendsList.size() == 0 || !db.isOpen())
			return;

		db.beginTransaction();
		try {
			int size = friendsList.size();
			for (int i = 0; i < size; i++) {
				UserInfo userInfo = friendsList.get(i);
				ContentValues cv = new ContentValues();
				cv.put(IS_INVITED_COL, userInfo.sInvitated);
				db.update(TABLE_ALL_FRIENDS, cv, OPENID_COL + " = ?", new String[] { userInfo.sOpenId });
			}
			// Reached only if every update succeeded; an exception skips it, so endTransaction
			// rolls back the whole batch.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void updateListUserAvatar(Vector<UserInfo> friendsList, SQLiteDatabase db) {
		if (friendsList == null || friendsList.size() == 0 || !db.isOpen())
			return;

		db.beginTransaction();
		try {
			int size = friendsList.size();
			for (int i = 0; i < size; i++) {
				UserInfo userInfo = friendsList.get(i);
				ContentValues cv = new ContentValues();
				// Empty URLs and non-positive times are left out so they never overwrite stored
				// avatar data.
				if (userInfo.sIconUrl != null && userInfo.sIconUrl.length() > 0) {
					cv.put(FriendsModeProvider.ICON_URL_COL, userInfo.sIconUrl);
				}
				if (userInfo.iIconTime > 0) {
					cv.put(FriendsModeProvider.ICON_TIME_COL, userInfo.iIconTime);
				}

				// a friend with neither an icon URL nor an icon time has nothing to update
				if (cv.size() > 0)
					db.update(TABLE_ALL_FRIENDS, cv, OPENID_COL + " = ?", new String[] { userInfo.sOpenId });
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Runs inside the caller's transaction and opens none itself. A null nick, pinyin or URL and a
	 * zero icon time are omitted, so an update keeps the stored values; open_id, invited and
	 * info_time are always written. It queries by open_id, then updates the row if found or
	 * inserts a new one.
	 */
	private void addOrUpdateUserInfoWithDB(SQLiteDatabase db, UserInfo userInfo, long infoTime) {
		if (db.isOpen()) {
			ContentValues cv = new ContentValues();
			cv.put(OPENID_COL, userInfo.sOpenId);
			if (userInfo.sNickName != null) {
				cv.put(FriendsModeProvider.NICK_COL, userInfo.sNickName);
			}
			if (userInfo.sPinyinNick != null) {
				cv.put(FriendsModeProvider.PINYIN_COL, userInfo.sPinyinNick);
			}
			if (userInfo.sIconUrl != null) {
				cv.put(FriendsModeProvider.ICON_URL_COL, userInfo.sIconUrl);
			}
			if (userInfo.iIconTime > 0) {
				cv.put(FriendsModeProvider.ICON_TIME_COL, userInfo.iIconTime);
			}
			cv.put(FriendsModeProvider.IS_INVITED_COL, userInfo.sInvitated);
			cv.put(FriendsModeProvider.INFO_TIME_COL, infoTime);

			Cursor cursor = db.query(TABLE_ALL_FRIENDS, null, OPENID_COL + " = ? ",
					new String[] { userInfo.sOpenId }, null, null, null);
			if (cursor.getCount() > 0) {
				db.update(TABLE_ALL_FRIENDS, cv, OPENID_COL + " = ?", new String[] { userInfo.sOpenId });
			} else {
				db.insert(TABLE_ALL_FRIENDS, null, cv);
			}

			cursor.close();
		}
	}

	public synchronized void addAllFriends(Vector<UserInfo> friendsList, SQLiteDatabase db) {
		if (friendsList == null)
			return;

		// An empty list means the account has no friends, so the table is cleared; a null list, by
		// contrast, changes nothing.
		if (friendsList.size() == 0) {

			clearUserInfoByUin(db);
			return;
		}

		if (!db.isOpen())
			return;

		db.beginTransaction();
		try {
			int size = friendsList.size();

			// One timestamp covers the whole pass: if infoTime is 1000, every listed friend gets
			// info_time 1000, and the delete below removes rows still holding any other value.
			long infoTime = System.currentTimeMillis();

			for (int i = 0; i < size; i++) {
				UserInfo userInfo = friendsList.get(i);
				addOrUpdateUserInfoWithDB(db, userInfo, infoTime);
			}

			// rows not touched in this pass belong to friends no longer in the list
			db.delete(TABLE_ALL_FRIENDS, INFO_TIME_COL + " <> ?", new String[] { "" + infoTime });

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes every friend row in its own transaction; unlike the Vector methods, it is not
	 * synchronized.
	 */
	public void clearUserInfoByUin(SQLiteDatabase db) {
		if (db.isOpen()) {
			db.beginTransaction();
			db.delete(TABLE_ALL_FRIENDS, null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
}
