/*
 * Downloads a file over HTTP to external storage on a worker thread, shows its progress in the
 * calling activity, then asks the system to install it as an APK. starDownLoadFile fills in
 * default directory and file names, creates a DownLoadHandle on the caller's thread and starts a
 * DownApkThread, which runs startToDownloadAPK. That method streams the response to disk and posts
 * status codes to the handler. The handler swaps the activity's layout, moves a progress bar and
 * sets text, or shows a toast and finishes the activity. The static startToDownloadApk instead
 * hands a URL to whatever app can view it.
 */
package com.tencent.android.sdk.communicator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.android.sdk.R;
import com.tencent.android.sdk.common.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {

    /**
     * Message codes posted by the download thread to DownLoadHandle. handleMessage switches on
     * them, so each value must stay distinct.
     */
    private static final int DOWN_LOGGER_START = 0;
    private static final int DOWN_LOGGER_EXCEPTION = 1;
    private static final int DOWN_LOGGER_PROCESS = 2; 
    private static final int DOWN_LOGGER_SUCC = 3;
    private static final int DOWN_LOGGER_CONNECT_EXCEPTION = 4;
    private static final int DOWN_LOGGER_SDCARD_CANNOT_ACCESS = 5;
    private static final int DOWN_LOGGER_SYS_EXCEPTION = 6;
    
    /**
     * Log cat printing constant LOG_TAG
     */
    private static final String LOG_TAG = "CommConfig";
    
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DownLoadManager mInstance = null;
    
    /**
     * Carries the download arguments to a worker thread so the blocking network and file work
     * stays off the thread that owns the handler.
     */
    private class DownApkThread extends Thread {
    	Context context = null;
    	String downLoggerUrl = "";
    	String destPath = "";
    	String destName = "";
    	DownLoadHandle dHandle = null;
    	
    	DownApkThread(final Context context, final DownLoadHandle downHandle, final String dUrl, 
    			final String destPath, final String destName) {
    		this.context = context;
    		this.dHandle = downHandle;
    		this.downLoggerUrl = dUrl;
    		this.destPath = destPath;
    		this.destName = destName;
    	}
    	
    	@Override
        public void run() {
    		startToDownloadAPK(context, dHandle, downLoggerUrl, destPath, destName);
        }
    }
    
    /**
     * With no looper argument, this handler runs on the looper of the thread that constructs it.
     * That has to be the activity's UI thread, because it changes views and casts the context to
     * Activity.
     */
    private class DownLoadHandle extends Handler {
		
		private Context context = null;
    	/**
    	 * pb and tv are set only by the START message. The PROCESS and EXCEPTION cases rely on
    	 * them, which works because the worker posts START before either of those.
    	 */
    	ProgressBar pb = null;
    	TextView tv = null;
    	int fileSize = 0;
    	int revFileSize = 0;
    	
    	public DownLoadHandle(final Context context) {
    		this.context = context;
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    			// Switches to the progress layout and sets the bar's maximum to the content
    			// length. PROCESS values are cumulative byte counts, so they map directly onto the
    			// bar.
    			case DOWN_LOGGER_START:
    				((Activity)this.context).setContentView(R.layout.download_logger_process_layout);
    				pb = (ProgressBar)((Activity)this.context).findViewById(R.id.down_pb);
    				tv = (TextView)((Activity)this.context).findViewById(R.id.dwon_tv);
    				fileSize = ((Integer)msg.obj).intValue();
    				tv.setText(this.context.getString(R.string.download_progress));
    				pb.setProgress(0);
    				pb.setMax(fileSize); 
    				break;
    			case DOWN_LOGGER_EXCEPTION:
    				tv.setText(this.context.getString(R.string.download_exception));
    				break;
    			case DOWN_LOGGER_PROCESS:
    				// Holds the running total received so far, not the size of one chunk.
    				revFileSize = ((Integer)msg.obj).intValue();
    				pb.setProgress(revFileSize);
    				tv.setText(this.context.getString(R.string.download_progress));
    				break;
    			case DOWN_LOGGER_SUCC:
    				// The text is set on the old view just before the layout is replaced by the
    				// finished-download screen.
    				tv.setText(this.context.getString(R.string.download_completed));
    				((Activity)this.context).setContentView(R.layout.ts_download_layout);
    				break;
    			// The three failure cases that can arrive before START show a toast and close the
    			// activity, without touching the progress views.
    			case DOWN_LOGGER_CONNECT_EXCEPTION:
    				CommonUtil.showWaningToast(this.context, this.context.getString(R.string.comm_connect_exception));
    				((Activity)this.context).finish();
    				break;
    			case DOWN_LOGGER_SDCARD_CANNOT_ACCESS:
    				CommonUtil.showWaningToast(this.context, this.context.getString(R.string.no_permission_access_sdcard));
    				((Activity)this.context).finish();
    				break;
    			case DOWN_LOGGER_SYS_EXCEPTION:
    				CommonUtil.showWaningToast(this.context, this.context.getString(R.string.comm_exception));
    				((Activity)this.context).finish();
    				break;
    		}
    		super.handleMessage(msg);
    	}
    }
    
    public static DownLoadManager getInstance() {
		if (mInstance == null) {
			mInstance = new DownLoadManager();
		}
		return mInstance;
	}
	
	/**
	 * Opens apkurl with an ACTION_VIEW intent, so another app does the fetching. Any exception,
	 * such as no app able to handle the intent, leaves the result false.
	 */
	public static boolean startToDownloadApk(Context context, String apkurl) {
		boolean bSuc = false;
		try {
			final Uri uri = Uri.parse(apkurl);  
			final Intent it = new Intent(Intent.ACTION_VIEW, uri);  
			context.startActivity(it); 
			bSuc = true;			
		} catch (Exception e) {
		}
		return bSuc;
	}
	
	/**
	 * The context must be an Activity, since it is cast here and in the handler. An empty URL
	 * shows a toast and finishes at once. Otherwise the download starts in the background, so this
	 * returns before any bytes arrive.
	 */
	public void starDownLoadFile(final Context context, final String dUrl, 
			final String destPath, final String destName) {
		
		if (CommonUtil.ckIsEmpty(dUrl)) {
			CommonUtil.showWaningToast(context, context.getString(R.string.comm_exception));
			((Activity)context).finish();
		} else {
			
			// The default path ends in separators because destName is appended directly to it. A
			// caller's destPath therefore needs its own trailing separator.
			String strPath = "DownLoad//";
			if (!TextUtils.isEmpty(destPath)) {
				strPath = destPath;
			}
			
			String strName = "luckyGame.apk";
			if (!TextUtils.isEmpty(destName)) {
				strName = destName;
			}
			
			// Built here so the handler binds to the calling thread's looper before the worker
			// starts posting to it.
			DownLoadHandle downH = new DownLoadHandle(context);
			DownApkThread dThread = new DownApkThread(context, downH, dUrl, strPath, strName);
			final Thread downLoggerThread = new Thread(dThread);
			downLoggerThread.start();
		}
	}
	
	/**
	 * Returns true only when the full declared length was written and the install prompt was
	 * started. Every other outcome posts a failure code and returns false. The connect and read
	 * timeouts are each twelve seconds.
	 */
	private boolean startToDownloadAPK(final Context context, final Handler downHandle, final String apkurl, 
			final String destPath, final String destName) {
        boolean bRet = true;
        HttpURLConnection c = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            final URL url = new URL(apkurl);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(1000*12);
            c.setReadTimeout(1000*12);
            c.setDoOutput(false);
            c.connect();
            
            // A length of zero, or -1 when the server sends none, is reported as a connection
            // failure. This matters because the completeness check below compares the bytes read
            // against this value.
            final int fileSize = c.getContentLength();
            if (fileSize <= 0) {
            	Log.e(LOG_TAG, "download logger error, fileSize is:" + fileSize);
                Message msg = Message.obtain(downHandle, DOWN_LOGGER_CONNECT_EXCEPTION, Integer.valueOf(0));
                downHandle.sendMessage(msg);
                bRet = false;
            } else {
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Log.e(LOG_TAG, "download logger error, sdcard unmonted");
                    Message msg = Message.obtain(downHandle, DOWN_LOGGER_SDCARD_CANNOT_ACCESS, Integer.valueOf(0));
                    downHandle.sendMessage(msg);
                    bRet = false;
                } else {
                    // Builds a directory under the external storage root and creates it with its
                    // parents if missing. The default gives root + "//DownLoad//", and the output
                    // file is that path followed by destName, e.g. "luckyGame.apk".
                    final String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "//" + destPath;
                    final File file = new File(PATH);
                    if (!file.exists()) {
                    	file.mkdirs();
                    }
                    
                    final File outputFile = new File(PATH + destName);  
                    fos = new FileOutputStream(outputFile);
                    is = c.getInputStream();
                    int revFileSize = 0;
                    if (is != null) {
                        final byte[] buffer = new byte[1024];
                        int tmpLen = 0;
                        // Posted before the read loop so the handler creates the progress views
                        // ahead of the first PROCESS message.
                        Message msg = Message.obtain(downHandle, DOWN_LOGGER_START, Integer.valueOf(fileSize));
                        downHandle.sendMessage(msg);
                        while (true) {
                            // read returns -1 at end of stream. Each chunk of up to 1024 bytes is
                            // written and the new total posted, so two full reads of a 2048-byte
                            // file post 1024 and then 2048.
                            if ((tmpLen = is.read(buffer)) >= 0) {
                            	fos.write(buffer, 0, tmpLen);
                                revFileSize += tmpLen;
                                msg = Message.obtain(downHandle, DOWN_LOGGER_PROCESS, Integer.valueOf(revFileSize));
                                downHandle.sendMessage(msg);
                            } else {
                            	fos.close();
                                is.close();
                                Log.d(LOG_TAG, "revSize:" + revFileSize + "fileSize:" + fileSize);
                                // Success requires the byte count to equal the declared length
                                // exactly. With a length of 2048, reads totalling 2048 go on to
                                // the installer, while a stream ending at 1500 posts EXCEPTION
                                // instead.
                                if (revFileSize == fileSize) {
                            		msg = Message.obtain(downHandle, DOWN_LOGGER_SUCC, Integer.valueOf(0)); 
                            		downHandle.sendMessage(msg);
                            		
                            		//安装APK
                            		final Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                            		// The package-archive MIME type makes the system open its
                            		// installer for the file just written.
                            		promptInstall.setDataAndType(Uri.fromFile(outputFile), 
                            				"application/vnd.android.package-archive");
                            		context.startActivity(promptInstall);
                            		break;
                                } else {
                                    Log.e(LOG_TAG, "download logger failed. because revFileSize != fileSize!");
                                    msg = Message.obtain(downHandle, DOWN_LOGGER_EXCEPTION, Integer.valueOf(0));
                                    downHandle.sendMessage(msg);
                                    bRet = false;
                                    break;
                                }
                            }
                        }
                    } else {
                        Log.e(LOG_TAG, "download logger error, getInputStream is null.");
                        Message msg = Message.obtain(downHandle, DOWN_LOGGER_SYS_EXCEPTION, Integer.valueOf(0));
                        downHandle.sendMessage(msg);
                        bRet = false;
                    }
                }
            }

        }catch (IOException e) {
            Log.e("install", String.valueOf(e.getMessage()));
            downHandle.sendMessage(Message.obtain(downHandle, DOWN_LOGGER_CONNECT_EXCEPTION, Integer.valueOf(0)));
            bRet = false;
        } finally {
            // Runs on every path and closes whatever streams were opened, even where the loop
            // already closed them. Close errors are only logged.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            }
            // Releases the HTTP connection whether the download succeeded, failed or threw.
            if (c != null) {
                c.disconnect();
            }
        }
        return bRet;
    }
	
}
