package com.tencent.android.sdk.common;

import java.util.HashMap;
import java.util.Map;

public class CommConfig {
	/** Where the Open API calls go: the stub server on this machine. */
	public static String OPEN_API_URL = "http://localhost:18765/openapi/";

	/** The code reported with each login step. */
	public static final Map<String, Integer> gReportMapCode = new HashMap<String, Integer>();
	static {
		// Codes come in pairs: an even one for success, the next odd one for its failure.
		gReportMapCode.put("login_succ", 1000);
		gReportMapCode.put("login_fail", 1001);
		gReportMapCode.put("login_gettoken_succ", 1002);
		gReportMapCode.put("login_gettoken_fail", 1003);
		gReportMapCode.put("login_connect_succ", 1004);
		gReportMapCode.put("login_connect_fail", 1005);
	}

	public static ReportLoginInfo reprotLoginTool = ReportLoginInfo.getInstance();
}
