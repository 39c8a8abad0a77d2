/*
 * Sends login progress events to an asynchronous "login" report on the shared SDK instance. The
 * interface type is matched case-insensitively: "gnt" selects the get-token event, "cvt" the
 * connect event and "lgt" the login event. The plain methods look up the event's code in
 * CommConfig.gReportMapCode. The SelfInfo methods instead put a caller-supplied code and flag in
 * front of the event key.
 */
package com.tencent.android.sdk.common;

import android.text.TextUtils;

import com.tencent.android.sdk.Tencent;

public class ReportLoginInfo {
	/**
	 * Single instance, created lazily by getInstance on its first call and reused after that.
	 */
	private static ReportLoginInfo mInnterInstance = null;
	
	public static ReportLoginInfo getInstance() {
		if (mInnterInstance == null) {
			mInnterInstance = new ReportLoginInfo();
		}
		return mInnterInstance;
	}
	
	/**
	 * Builds a payload from the mapped code, "&" and the success key, e.g. "gnt" gives code +
	 * "&login_gettoken_succ". A null or empty type, or any other value, sends nothing. A key
	 * missing from the map produces the text "null" as its code.
	 */
	public void reportSucc(final String interfaceType) {
		if (!TextUtils.isEmpty(interfaceType)) {
			if (interfaceType.equalsIgnoreCase("gnt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(CommConfig.gReportMapCode.get("login_gettoken_succ")) + "&" + "login_gettoken_succ");
			} else if (interfaceType.equalsIgnoreCase("cvt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(CommConfig.gReportMapCode.get("login_connect_succ")) + "&" + "login_connect_succ");
			} else if (interfaceType.equalsIgnoreCase("lgt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(CommConfig.gReportMapCode.get("login_succ")) + "&" + "login_succ");
			}
		}
	}
	
	/**
	 * Follows the same mapping as reportSucc but uses the failure keys, e.g. "lgt" sends code +
	 * "&login_fail".
	 */
	public void reportFail(final String interfaceType) {
		if (!TextUtils.isEmpty(interfaceType)) {
			if (interfaceType.equalsIgnoreCase("gnt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(CommConfig.gReportMapCode.get("login_gettoken_fail")) + "&" + "login_gettoken_fail");
			} else if (interfaceType.equalsIgnoreCase("cvt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(CommConfig.gReportMapCode.get("login_connect_fail")) + "&" + "login_connect_fail");
			} else if (interfaceType.equalsIgnoreCase("lgt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(CommConfig.gReportMapCode.get("login_fail")) + "&" + "login_fail");
			}
		}
	}
	
	/**
	 * Skips the map lookup and uses the caller's values. For example, code 3, flag "x" and "cvt"
	 * send "3&x&login_connect_succ". A null flag becomes the text "null".
	 */
	public void reportSuccSelfInfo(final String interfaceType, final int code, final String flag) {
		if (!TextUtils.isEmpty(interfaceType)) {
			if (interfaceType.equalsIgnoreCase("gnt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(code) + "&" + flag + "&" + "login_gettoken_succ");
			} else if (interfaceType.equalsIgnoreCase("cvt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(code) + "&" + flag + "&" + "login_connect_succ");
			} else if (interfaceType.equalsIgnoreCase("lgt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(code) + "&" + flag + "&" + "login_succ");
			}
		}
	}
	
	/**
	 * Follows the same format as reportSuccSelfInfo but uses the failure keys, e.g. code 5, flag
	 * "y", "gnt" sends "5&y&login_gettoken_fail".
	 */
	public void reportFailSelfInfo(final String interfaceType, final int code, final String flag) {
		if (!TextUtils.isEmpty(interfaceType)) {
			if (interfaceType.equalsIgnoreCase("gnt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(code) + "&" + flag + "&" + "login_gettoken_fail");
			} else if (interfaceType.equalsIgnoreCase("cvt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(code) + "&" + flag + "&" + "login_connect_fail");
			} else if (interfaceType.equalsIgnoreCase("lgt")) {
				Tencent.getInstance().doSmartReportAsync("login", 
						String.valueOf(code) + "&" + flag + "&" + "login_fail");
			}
		}
	}
}
