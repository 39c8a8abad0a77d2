/*
 * Holds one friend's fields for FriendsModeProvider; an icon time of 0 means none is known.
 */
package com.tencent.android.sdk.qzoneutil;

public class UserInfo {

	public String sOpenId;
	public String sNickName;
	public String sPinyinNick;
	public String sIconUrl;
	public long iIconTime;
	public String sInvitated;

	public UserInfo() {
		sNickName = null;
		sIconUrl = null;

		iIconTime = 0;
	}
}
