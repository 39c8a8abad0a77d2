/*
 * Holds the app's fixed OpenAPI settings (consumer key, secret, app ID, invite template,
 * environment flag) in static fields and hands them out through static getters. The platform ID is
 * the only value that can change at run time, and setPLATFORM_ID rewrites any non-numeric input
 * first. showTestEnvToast reads these getters to warn the developer through a log line and a
 * toast, and createAllAppInfo joins every value into one readable text block.
 */
package com.tencent.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.tencent.android.sdk.common.CommonUtil;
import com.tencent.android.sdk.common.Logger;

import java.util.List;

/*
* AppInfoConfig.java
*
* 文件功能描述：
*	集中管理app中可以配置的值。
*
*/
public class AppInfoConfig
{
	// 日志打印控制
	public static final boolean B_LOG_OPEN								= false; 	// 是否打印调试信息
	/**
	 * AppInfoConfig
	 * 需要修改以下配置信息
	 */
	// 以下三个key请替换成申请到您做的应用的key
	private static final String CONSUMER_KEY							= "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET 						= "YOUR_CONSUMER_SECRET"; 
	private static final String APP_ID 									= "YOUR_APP_ID";
	// 以下三个值不需要替换
	private static final String INVITE_CONTENT_ID						= "20";		// 邀请模板ID
	private static final String LOGIN_SCREEN_INTENT						= "1";
	private static final int LONG_CONNECT_TYPE							= -1;		// 长连接类型 0深圳代理,1北京代理
	// 自定义平台ID请填写
	private static String PLATFORM_ID 									= "1004";	// 统计用平台ID
	// 真实发布用的参数
	private static final boolean B_TEST_ENVIRONMENT						= false;	// 连接服务器 "测试环境"，真正填写为false,测试填写为true，
	/**
	 * The two proxy codes here are read by no method shown; the connect type returned by
	 * getLONG_CONNECT_TYPE comes from LONG_CONNECT_TYPE instead.
	 */
	private static int GET_SHENZHEN_PROXY_IP 							= 0;	// 连接代理为深圳的代码
	private static int GET_BEIJIN_PROXY_IP 								= 1;	// 连接代理为北京的代码

	public static String getConsumerKey()
	{
		return CONSUMER_KEY;
	}
	
	public static String getConsumerSecret()
	{
		return CONSUMER_SECRET;
	}
	
	public static String getAppid()
	{
		return APP_ID;
	}
	
	public static String getPLATFORM_ID() {
		return PLATFORM_ID;
	}

	// 非数字的平台ID用"1003"代替
	public static void setPLATFORM_ID(String platform_id){
		boolean isDef = false;
			
		try
		{
			Integer.parseInt(platform_id);
		} catch (Exception e)
		{
			isDef = true;
		}
		
		if (isDef){
			platform_id = "1003";
		}
		
		PLATFORM_ID = platform_id;
	}
	
	public static String getLOGIN_SCREEN_INTENT() {
		return LOGIN_SCREEN_INTENT;
	}

	public static String getInviteContentId() {
		return INVITE_CONTENT_ID;
	}

	// 连接类型 0深圳代理,1北京代理
	public static int getLONG_CONNECT_TYPE()
	{
		return LONG_CONNECT_TYPE;
	}
	
	public static boolean getIsTestEnvironment()
	{
		return B_TEST_ENVIRONMENT;
	}
	
	// 本应用包内有启动Activity时返回1，否则返回0
	public static int getLoginType(Context context)
	{
		// Matches only launcher entry points (MAIN plus LAUNCHER) inside this app's own package,
		// so launchers of other apps never count.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(context.getPackageName());
		PackageManager pManager = context.getPackageManager();
		List<ResolveInfo> apps = pManager.queryIntentActivities(intent, 0);
		// A null or empty result means the package has no launchable activity, so the method
		// returns 0.
		if (apps != null && apps.size() > 0)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	public static void showTestEnvToast()
	{	
		try
		{
			// The three checks are independent, so one call can show up to three toasts in a row.
			if (getIsTestEnvironment())
			{
				Logger.dev("当前是测试环境");
				CommonUtil.showWaningToast(OpenApiSdk.getmContext(), "当前是测试环境");
			}
			
			if ("1".equals(getAppid())){
				Logger.dev("请使用您自己的app信息进行调试");
				CommonUtil.showWaningToast(OpenApiSdk.getmContext(), "请使用您自己的app信息进行调试");
			}
			
			// Warns when CommonUtil.ckIsEmpty reports any one of the three credentials as empty.
			if (CommonUtil.ckIsEmpty(getAppid()) || CommonUtil.ckIsEmpty(getConsumerKey()) || CommonUtil.ckIsEmpty(getConsumerSecret())){
				Logger.dev("请在AppInfoConfig里填入您自己的app信息进行调试");
				CommonUtil.showWaningToast(OpenApiSdk.mContext, "请在AppInfoConfig里填入您自己的app信息进行调试");
			}
		} catch (Exception e)
		{
			Logger.error("on AppInfoConfig.showTestEnvToast exception, msg:" + e.getMessage());
		}
	}
	
	public static String createAllAppInfo()
	{
		String allAppInfoStr = "APP_ID=" + APP_ID + "\n";
		allAppInfoStr += "CONSUMER_KEY =" + CONSUMER_KEY + "\n";
		allAppInfoStr += "CONSUMER_SECRET =" + CONSUMER_SECRET + "\n";
		allAppInfoStr += "INVITE_CONTENT_ID (邀请模板ID)=" + INVITE_CONTENT_ID + "\n";
		// The SDK version is a fixed literal in the text, not a field, so it must be edited here
		// by hand.
		allAppInfoStr += "SDK_VERSION (SDK版本)=2.0.6\n";
		allAppInfoStr += "B_TEST_ENVIRONMENT (连接服务器环境)=" + (B_TEST_ENVIRONMENT ? "测试环境" : "正式环境") + "\n";
		allAppInfoStr += "B_LOG_OPEN (是否打印调试信息)=" + B_LOG_OPEN + "\n";
		allAppInfoStr += "LONG_CONNECT_TYPE (长连接类型 0深圳代理,1北京代理)=" + LONG_CONNECT_TYPE + "\n";
		allAppInfoStr += "PLATFORM_ID (统计用平台ID)=" + PLATFORM_ID + "\n";
		return allAppInfoStr;
	}
}
