package com.tencent.android.sdk.qzoneutil;

import android.os.Environment;

public class FaceUtil {

	/** Where the avatar of a friend (openId) of the account (accountOpenId) is kept. */
	public static String uinToSDCardFileName(String accountOpenId, String openId) {
		// Account A, friend B -> <sdcard>/tencent/faces/A/B.png; the ids go in unescaped.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/faces/" + accountOpenId + "/"
				+ openId + ".png";
	}
}
