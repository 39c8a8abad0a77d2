/*
 * Registers a broadcast receiver for the hall's result action and forwards its messages to a
 * Handler set through setResultHandler. Registration state lives in a static flag, so across all
 * instances only one receiver can be registered at a time; unregisterResultReceiver clears the
 * flag. The receiver passes broadcasts with MSG_ID 2 on as message 2 carrying the whole extras
 * Bundle, which is what ReceiverGameHallHandler reads.
 */
package com.tencent.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.android.sdk.common.Logger;

/**
 * 注册对大厅broadcast的监听器，转发大厅发送的消息给监听器处理
 *
 */
public class ReceiverManager {

    private GameHallReceiver mResultReceiver = null;    
    private static boolean bRegistered = false;
    private Context mContext = null;
    /**
     * Must be set before a broadcast with MSG_ID 2 arrives; otherwise the forward throws, and
     * onReceive only logs the exception.
     */
    private Handler mResultHandler = null;

    public ReceiverManager(Context context){
        mContext = context;
    }

    /**
     * 注册本监听器，监听大厅为游戏框架返回的结果
     */
    public void registerResultReceiver(){
        if(null == mResultReceiver && false == bRegistered){
            mResultReceiver = new GameHallReceiver();
            IntentFilter loginFilter = new IntentFilter("com.tencent.qqgame.action.hallreceiver");
            if (null == mContext){
                Logger.error("in ReceiverManager registerResultReceiver() mContext is null !!");
                return;
            }
            mContext.registerReceiver(mResultReceiver, loginFilter);
            bRegistered = true;
        }else{
            Logger.error("对大厅的广播已注册，不要重复注册！");
        }
    }

    /**
     * 注销对大厅broadcast的监听
     */
    public void unregisterResultReceiver(){
        if (null == mContext ){
            Logger.error("in ReceiverManager unregisterResultReceiver() mContext is null !!");
            return;
        }
        if(false == bRegistered){
            Logger.error("对大厅的广播还未注册，不能注销！");
            return;
        }
        if(null != mResultReceiver){
            mContext.unregisterReceiver(mResultReceiver);
        }
        // Cleared so that a later registerResultReceiver call can create and register a fresh
        // receiver.
        mResultReceiver = null;
        bRegistered = false;
    }

    /**
     * 设置消息转发的handler
     */
    public void setResultHandler(Handler resultHandler){
        mResultHandler = resultHandler;
    }

    /**
     * 游戏框架对于大厅的broadcast注册监听器
     *
     */
    private class GameHallReceiver extends BroadcastReceiver{

         @Override
         public void onReceive(Context context, Intent intent) {
             try{
                Bundle extras = intent.getExtras();
                 // Missing keys default to -1, which matches no case, so the broadcast is dropped;
                 // GAME_ID is only logged.
                 int msgId = extras.getInt("MSG_ID", -1);
                 int appId = extras.getInt("GAME_ID", -1);
                 //接收到大厅消息，发送消息给游戏handler处理
                 Logger.debug("--onReceive-- appId="+appId + ",msgId="+msgId);
                 switch (msgId){
                     case 2: {
                         mResultHandler.sendMessage(Message.obtain(mResultHandler, msgId, extras));
                       break;
                     }
                     default:
                         break;
                 }
             }catch (Exception e){
                 Logger.error("onGameHallReceiver exception, msg:" + e.getMessage());
                 e.printStackTrace();
             }
         }
     }
}
