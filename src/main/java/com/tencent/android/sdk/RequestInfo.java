/*
 * Carries the common request settings and copies the ones that are set into a request parameter
 * map through getParam.
 */
package com.tencent.android.sdk;

import java.util.HashMap;

public class RequestInfo {
	public String oidKey = null;
	public String open_id = null;

	public String termialType = null;
	public String appId = null;
	public String platformId = null;
	public String clientIp = null;
	public String picCode = null;
	public String picSid = null;
	public String format = "json";
	
	/**
	 * Sets termialType to "0", so the "tt" parameter is sent unless a caller clears it.
	 */
	public RequestInfo() {
		termialType = "0";
	}

	/**
	 * Adds each non-null field to params under a short key and overwrites any existing entry with
	 * that key. oidKey, open_id and clientIp are never added here.
	 */
	void getParam(HashMap<String, String> params) {
		if (this.termialType != null) {
			params.put("tt", this.termialType);
		}
		if (this.appId != null) {
			params.put("appId", this.appId);
		}
		if (this.format != null) {
			params.put("format", this.format);
		}
		if (this.platformId != null) {
			params.put("platformId", this.platformId);
		}
		if (this.picCode != null) {
			params.put("picCode", this.picCode);
		}
		if (this.picSid != null) {
			params.put("picSid", this.picSid);
		}
	}
}
