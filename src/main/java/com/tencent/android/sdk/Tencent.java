package com.tencent.android.sdk;

import com.tencent.android.sdk.qzoneutil.FriendsModeProvider;

import java.util.HashMap;

/**
 * The SDK's entry: the one Open API session, with the logged-in player's friends database.
 */
public class Tencent extends OpenApiSdk {
	private static Tencent instance = null;

	private FriendsModeProvider profileProvider = null;

	/**
	 * synchronized so two threads can't create two sessions.
	 */
	public static synchronized Tencent getInstance() {
		if (instance == null) {
			instance = new Tencent();
		}
		return instance;
	}

	/** Opens the friends database of the player now logged in. */
	public void resetDBByUin() {
		// Closes the previous player's database before opening the next one.
		if (profileProvider != null) {
			profileProvider.close();
		}
		// Needs mContext set, and getUserId() of the player who just logged in.
		profileProvider = new FriendsModeProvider(mContext, null, getUserId());
	}

	/** @return the friends database of the player, or null when nobody logged in */
	public FriendsModeProvider getProfileProvider() {
		return profileProvider;
	}

	public String getApplicationFullName() {
		return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
	}

	/** Posts a report to the server without waiting for its answer. */
	public void doSmartReportAsync(String type, String info) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("info", info);
		call("report", params, null);
	}

	@Override
	public void doRequestLogout() {
		super.doRequestLogout();
		// After logout getProfileProvider returns null until resetDBByUin is called again.
		profileProvider = null;
	}
}
