/*
 * Turns result codes from the Sdk2OpenSns login into SDK state and callbacks to the forward
 * SdkHandler. Code 4 copies the token, secret, open id, proxy list and oid from Sdk2OpenSns into
 * Tencent, resets its database and reports login_succ. Codes -1, 0, -9001 and any unknown code log
 * out and report a failure; 0 and -9001 also show an exit dialog. Code 10 retries the login, and
 * 8000 and 8001 end the app.
 */
package com.tencent.android.sdk.receiver;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.tencent.android.sdk.OpenApiSdk;
import com.tencent.android.sdk.SdkCallException;
import com.tencent.android.sdk.SdkHandler;
import com.tencent.android.sdk.Tencent;
import com.tencent.android.sdk.common.CommonUtil;
import com.tencent.android.sdk.common.Logger;
import com.tencent.sdk.snsjar.Sdk2OpenSns;

/**
 * 接收读取安全相关信息的handler
 *
 */
public class ResultFromMiddleJar extends Handler {

	private SdkHandler ForWardSdkHandler = null;

	public ResultFromMiddleJar(SdkHandler sdkHandler) {
		ForWardSdkHandler = sdkHandler;
	}

	@Override
	public void handleMessage(Message msg) {
		int result = msg.what;
		Logger.debug("on ResultFromMiddleJar msg.what:" + result);
		switch (result) {
			case 4: { // 表示免登录接口成功
				Tencent.getInstance().setTokenAndSecret(
						Sdk2OpenSns.getInstance().getAccessToken(),
						Sdk2OpenSns.getInstance().getAccessTokenSecret());
				Tencent.getInstance().setUserId(
						Sdk2OpenSns.getInstance().getOpenId());
				
				Tencent.getInstance().setProxyIpList(
						Sdk2OpenSns.getInstance().getProxyIpList());
				
				Tencent.getInstance().setOid(
						Sdk2OpenSns.getInstance().getOidKey() );
				
				Tencent.getInstance().resetDBByUin();
				if( ForWardSdkHandler != null){
					ForWardSdkHandler.onSuccess("login_succ", 4);
				}else{
					Logger.error("on ResultFromMiddleJar.handleMessage.login succ..");
				}
				break;
			}
			
			// -1 and the default case report the same error, so any unknown code is treated as a
			// failed token fetch.
			case -1:{
				OpenApiSdk.getInstance().doRequestLogout();
				if( ForWardSdkHandler != null){
					ForWardSdkHandler.onFailure(new SdkCallException(-1,-1,"login_gettokenErro"));
				}else{
					Logger.error("on ResultFromMiddleJar.handleMessage.login get token fail..");
				}
				break;
			}
			
			case -9001:{
				OpenApiSdk.getInstance().doRequestLogout();
				CommonUtil.showExitErrorDialog(Tencent.getmContext(), Tencent
						.getInstance().getApplicationFullName(), "网络无法连接");
				if( ForWardSdkHandler != null){
					ForWardSdkHandler.onFailure(new SdkCallException(-9001,-9001,"login_network_error"));
				}else{
					Logger.error("on ResultFromMiddleJar.handleMessage.loginnetworkerror..");
				}
				break;
			}
			
			case 0:{
				OpenApiSdk.getInstance().doRequestLogout();
				CommonUtil.showExitErrorDialog(Tencent.getmContext(), Tencent
						.getInstance().getApplicationFullName(), "登录异常");
				if( ForWardSdkHandler != null){
					ForWardSdkHandler.onFailure(new SdkCallException(0,0,"login_exception"));
				}else{
					Logger.error("on ResultFromMiddleJar.handleMessage.loginexception..");
				}
				break;
			}
			
			// Retries the login without notifying the forward handler.
			case 10: {
				Sdk2OpenSns.getInstance().requestLogin();
				break;
			}
			// Requires Tencent's context to be an Activity, since the cast fails otherwise; it
			// finishes that Activity and then kills the process, so nothing after this runs.
			case 8000: {
				((Activity) Tencent.getmContext()).finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			}
			
			case 8001: {
				((Activity) Tencent.getmContext()).finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			}
			default: {
				OpenApiSdk.getInstance().doRequestLogout();
				if( ForWardSdkHandler != null){
					ForWardSdkHandler.onFailure(new SdkCallException(-1,-1,"login_gettokenErro"));
				}else{
					Logger.error("on ResultFromMiddleJar.handleMessage.login get token fail..");
				}
				break;
			}
		}
	}
}
