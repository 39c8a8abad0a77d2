/*
 * Handles the login result that the game hall broadcasts, which ReceiverManager forwards as
 * message 2 carrying the broadcast extras. For that message it first checks RESULT_ID through
 * handleError. It then copies the proxy list, token and secret, user id, channels and A8 data from
 * the Bundle into the OpenApiSdk singleton. Finally it resets the per-account database and asks
 * OpenApiSdk for a new access token, with the reply going to the forward SdkHandler. Error codes
 * show a toast and send a failure report instead.
 */
package com.tencent.android.sdk.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.android.sdk.OpenApiSdk;
import com.tencent.android.sdk.SdkHandler;
import com.tencent.android.sdk.Tencent;
import com.tencent.android.sdk.common.CommConfig;
import com.tencent.android.sdk.common.CommonUtil;
import com.tencent.android.sdk.common.Logger;

/**
 * 监听向大厅broadcast的监听器，主要监听大厅发回的数据，并负责响应的处理
 *
 */
public class ReceiverGameHallHandler extends Handler{

    /**
     * Receives the result of the access-token request; without it the flow stops after the hall
     * data is stored.
     */
    private SdkHandler ForWardSdkHandler = null;
    
    public ReceiverGameHallHandler(SdkHandler forWardHandler){
    	ForWardSdkHandler = forWardHandler;
    }
    @Override
    public void handleMessage(Message msg) {
    	//这里启动游戏框架登录的流程
        int result = msg.what;
        Logger.debug("on ReceiverGameHallHandler, msg.what:" + result);
        switch (result) {
        	case 2:{
        		try {
        			// ok get token
                    Bundle extras =  ( Bundle )msg.obj;
                    // A missing RESULT_ID defaults to -1, which handleError treats as an unknown
                    // error, so the flow stops.
                    int iResultID = extras.getInt("RESULT_ID", -1);
                    if(handleError(iResultID) ){
                        Logger.error("ReceiverHandler iReslutID indicate some erro happened..");
                        return;
                    }
                    
                    // Joins the hall proxy entries with #; for example, a, b, c gives a#b#c, and
                    // an empty array gives the empty string.
                    String proxyIplist="";
                    int proxyIplistLen = extras.getStringArray("HALL_PROXYARRAY").length;
                    for( int i = 0 ; i < proxyIplistLen; i++){
                    	proxyIplist += extras.getStringArray("HALL_PROXYARRAY")[i];
                    	if (i!= (proxyIplistLen-1) ){
                    		proxyIplist += "#";
                    	}
                    }
                    OpenApiSdk.getInstance().setProxyIpList(proxyIplist);
                    CommConfig.reprotLoginTool.reportSucc("lgt");

                    OpenApiSdk.getInstance().setTokenAndSecret(
                             extras.getString("STARTGAME_TOKEN"),
                             extras.getString("STARTGAME_TOKENSECRET"));
                    OpenApiSdk.getInstance().setUserId(extras.getString("STARTGAME_USERID"));
                    OpenApiSdk.getInstance().setGameHallChannel(extras.getString("HALL_CHANNE"));
                    OpenApiSdk.getInstance().setGameHallPayChannel(extras.getString("HALL_INNERCHANNLE"));
    				OpenApiSdk.getInstance().setCommonChannelId(extras.getString("channelId"));
                    // The A8 info is the literal 1 followed by the hex of the two hall byte
                    // arrays, joined with #.
                    OpenApiSdk.getInstance().setA8Info(
                    		"1",
                    		CommonUtil.bytes2HexString(extras
                    				.getByteArray("HALL_MSF_D3A_ST")) + "#"
                    				+ CommonUtil.bytes2HexString(extras
                            		.getByteArray("HALL_encryptA8AuthData")));
                    Tencent.getInstance().resetDBByUin();
                    
                    Logger.dev("openId:"+extras.getString("STARTGAME_USERID"));
                    Logger.dev("payChannel:"+extras.getString("HALL_INNERCHANNLE"));
                    Logger.dev("channelId:"+OpenApiSdk.getInstance().getCommonChannelId());
                    Logger.dev("KEY_HALL_PROXYARRAY:"+extras.getStringArray("HALL_PROXYARRAY").toString());
                    
					// This must come after the setters above, because the request reads the A8
					// info and user id back from OpenApiSdk.
					if (ForWardSdkHandler != null) {
						OpenApiSdk.getInstance().doGetNewAccessTokenInfo(
								ForWardSdkHandler,
								OpenApiSdk.getInstance().getA8Info(),
								OpenApiSdk.getInstance().getUserId());
					} else {
						Logger.error("on ReceiverGameHallHandler.handleMessage erro!! msg: 传入的转发handler为空，请检查....");
					}
					// The success path and the handleError path both return without calling super;
					// only exceptions and other message codes reach super.handleMessage.
					return;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("ReceiverGameHallHandler on handleMessage exception, msg:" + e.getMessage());
                }
        		break;
        	}
            default:
            	break;
        }
        
        super.handleMessage(msg);
    }
    
    /**
     * Returns true for each listed code. It first shows a toast of that code's text with the code
     * appended (401 gives its text followed by (401)), then reports the failure under lgt. Any
     * other code, including 0, counts as success.
     */
    private boolean handleError(int resultID){
    	String errStr = "";
    	boolean result = false;
    	
    	switch ( resultID ) {
	        case 2:{
	        	errStr = "游戏ID错误";
	        	result =true;
	        	break;
	        }
	            
	        case 3:{
	        	errStr = "COMSUMERKEY异常，请检查";
	        	result =true;
	        	break;
	        }
	            
	        case 4:{
	        	errStr = "COMSUMERSECRET异常，请检查";
	        	result =true;
	        	break;
	        }
	            
	        case 401:{
	        	errStr = "签名验证错误，请重试";
	        	result =true;
	        	break;
	        }
	            
	        case 1000:{
	        	errStr = "请求超时，请重试";
	        	result =true;
	            break;
	        }
	            
	        case 1001:{
	        	errStr = "网络异常，请稍后再试";
	        	result =true;
	        	break;
	        }
	            
	        case 500:{
	        	errStr = "内部错误，请重试";
	        	result =true;
	        	break;
	        }
	            
	        case 1002:{
	        	errStr = "请求参数不合法，请重试";
	        	result =true;
	        	break;
	        }
	            
	        case 404:{
	        	errStr = "没有数据，请重试";
	        	result =true;
	        	break;
	        }
	                
	        case -1:{
	        	errStr = "未知错误，请重试";
	        	result =true;
	        	break;
	        }
		            
	        default:{
	        	result = false;
	        	break;
	        }
    	}
    	
    	if (result){
    		errStr = errStr + "(" + resultID + ")";
        	CommonUtil.showWaningToast(Tencent.getmContext(), errStr);
        	CommConfig.reprotLoginTool.reportFailSelfInfo("lgt", resultID, errStr);
    	}
    	
    	return result;
    }
}
