/*
 * Plays one looping background track from files under a resource root and adjusts the device music
 * stream through AudioManager. startBGMusic strips a leading slash and passes the relative path to
 * loadBGMusic, which resets the shared MediaPlayer through stopBGMusic, opens the file and
 * prepares it; start runs only after a successful prepare. curMusicPathName remembers the loaded
 * track, so a repeated request for the playing track is skipped and setVolume can restart it once
 * sound is on again. isPlaySound, cleared by setMute, makes startBGMusic drop requests.
 */
package com.alratia.sxll.uc;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer
{
    public static final byte BG_MENU = 1;
    public static final byte BG_MENU1 = 2;
    public static final byte BG_HOME = 3; 
    public static final byte BG_BATTLE = 4;
       
    public static final byte AUDIO_BASE = 50;
    
    public static final byte AUDIO_BUTTON = AUDIO_BASE+2;
    public static final byte AUDIO_FIGHT = AUDIO_BASE+1;
        
    private static AudioPlayer instance = null;
    public String curMusicPathName = "";
    private boolean isPlaySound = true;
    AudioManager am;// 音量管理器
    int maxVolumn;// 最大音量
    private MediaPlayer bgPlayer = new MediaPlayer();

    Activity activity;
    String resRootPath;
    
    public AudioPlayer(Activity activity, String resRootPath)
    {
    	instance = this;
        this.activity = activity;
        // Normalizing to a trailing slash lets names be appended directly: "/sdcard/res" and
        // "bg.mp3" give "/sdcard/res/bg.mp3".
        this.resRootPath = resRootPath.endsWith("/") ? resRootPath : (resRootPath+"/");
        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Cached maximum stream index; setVolume scales its 0 to 100 input against it and
        // incVolumn stops there.
        maxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 最大音量

    }
    
    /**
     * 设置声音开关和音量条的位置
     * @param volume
     * 		音量状态(值从0到100)
     */
    public void setVolume(int volume, int musicid)
    {
    	// A positive volume unmutes the stream and, if setMute had turned sound off, turns it back
    	// on and restarts the remembered track; zero or below mutes the stream but leaves
    	// isPlaySound unchanged.
    	if(volume > 0)
    	{
			if (!this.isPlaySound) 
			{
				isPlaySound = true;
				startBGMusic(curMusicPathName);
			}

    		am.setStreamMute(AudioManager.STREAM_MUSIC,false);  //强行关闭开始静音
    	}
    	else
    		am.setStreamMute(AudioManager.STREAM_MUSIC,true);  //设置为静音    	
    	
		// Integer scaling from percent to stream index: with a maximum of 15, volume 50 gives
		// 750/100 = 7 and volume 5 gives 0; flags 0 shows no volume UI.
		am.setStreamVolume(AudioManager.STREAM_MUSIC,volume*maxVolumn/100,0);
    }

    // 获取最大音量
    public int getMaxVolume()
    {
        return maxVolumn;
    }

    // 获取当前音量
    public int getCurrentVolume()
    {
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    // 增加音量
    public void incVolumn()
    {
        int curVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        am.setStreamMute(AudioManager.STREAM_MUSIC,false);  
       
        if (this.maxVolumn != curVolumn)
            am.setStreamVolume(AudioManager.STREAM_MUSIC,curVolumn+1,
                    0);

    }

    // 减少音量
    public void decVolumn()
    {
        int curVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        // At index 0 the stream is muted instead of stepped below zero.
        if (curVolumn <= 0)
            am.setStreamMute(AudioManager.STREAM_MUSIC,true);
        else
        {
        	am.setStreamMute(AudioManager.STREAM_MUSIC,false);  
            am.setStreamVolume(AudioManager.STREAM_MUSIC,curVolumn-1,
                    0);
        }
    }
       
    private boolean loadBGMusic(String musicPathName)
    {
        if (musicPathName.equals("")) 
            return false;

        // Asking for the track already playing leaves it running rather than restarting it from
        // the beginning.
        if( curMusicPathName.equals(musicPathName) &&
        	bgPlayer.isPlaying() )
            return false;
        
        stopBGMusic();
        curMusicPathName = musicPathName;       
        bgPlayer.setLooping(true); // 设置循环播放
        
        FileInputStream fis = null;
        boolean bPrepared = false;
        try
        {
            File file = new File (resRootPath + musicPathName);
            fis = new FileInputStream(file);
            // Failures here and in prepare are only logged; the method returns true only once
            // prepare has succeeded, so start() is never called on a player that failed to load.
            bgPlayer.setDataSource(fis.getFD());
        }
        catch (Exception e)
        {
            e.printStackTrace() ;        
        }
                
        try
        {
        	bgPlayer.prepare ();
        	bPrepared = true;
        }
        catch (IllegalStateException e)
        {
        	e.printStackTrace ();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        if(fis != null)
        {
        	try
			{
				fis.close();
			}
        	catch (IOException e)
			{
				e.printStackTrace();
			}
        }
            
        return bPrepared;
    }
    
    /**
     * @param musicPathName
     *            音乐文件相对于资源根目录的路径
     */
    public void startBGMusic(String musicPathName)
    {
    	// While sound is off the request is dropped and the name is not remembered, so setVolume
    	// cannot later restart this track.
    	if(!isPlaySound) 
    		return;
    	// A path like "/bgm/a.mp3" becomes "bgm/a.mp3", so joining it to resRootPath, which ends
    	// in "/", gives no double slash.
    	if(musicPathName.startsWith("/")) 
    		musicPathName = musicPathName.substring(1);

    	if (loadBGMusic(musicPathName))
            bgPlayer.start();
    }

    public void setMute(boolean on)
    {
    	// Muting blocks later starts but does not stop a track that is already playing.
    	isPlaySound = !on;
    	am.setStreamMute(AudioManager.STREAM_MUSIC, on);
    }
    
    public void stopBGMusic()
    {
        try
        {
        	// Only a playing player is stopped; when nothing is playing the remembered name is
        	// cleared so the next load is not skipped. Either way the player is reset, so the next
        	// setDataSource finds it idle.
        	if(bgPlayer.isPlaying())
            {
        		bgPlayer.stop();
            }
        	else
        		curMusicPathName = "";
        	bgPlayer.reset();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
