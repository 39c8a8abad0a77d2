/*
 * Previews an image file and editable text passed in the intent extras, then shares both in two
 * SDK steps. On tapping share it checks that the file exists and is at most 2 MiB, shows the
 * progress bar, and asks the SDK for the user's weibo open flag. Only when that flag is 1 does it
 * upload the current text and the file. Results come back through the two inner SdkHandler
 * classes. loadingHandler toggles the spinner: message 0 shows it and message 1 hides it, and each
 * path that ends a started share sends 1.
 */
package com.tencent.android.sdk.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tencent.android.sdk.OpenApiSdk;
import com.tencent.android.sdk.R;
import com.tencent.android.sdk.SdkCallException;
import com.tencent.android.sdk.SdkHandler;
import com.tencent.android.sdk.common.CommonUtil;
import com.tencent.android.sdk.common.Logger;

import java.io.File;

import org.json.JSONObject;

public class ShareAppWithPicActivity extends Activity implements View.OnClickListener{
	/**
	 * The caller must put both keys in the extras: the text to pre-fill and the path of the image
	 * to share.
	 */
	public final static String CONTENT_BUNDLE_KEY = "content_bundle_key";
	public final static String FILEPATH_BUNDLE_KEY = "filepath_bundle_key";
	
	private ProgressBar progressBar = null;
	private Button shareBtn = null;
	private Button cancelBtn = null;
	private EditText contentEditView = null;
	private ImageView shareImageView = null;
	
	private String shareContent = null;
	private String filePath = null;
	/**
	 * Decoded once in onCreate only for the preview; the upload sends the File built from
	 * filePath, not this bitmap.
	 */
	private Bitmap shareAppBitmap = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ts_share_app);
		// Registers this activity as the SDK context before any SDK call made from this screen.
		OpenApiSdk.setmContext(this);
		Bundle bundle = getIntent().getExtras();
		this.shareContent = bundle.getString(CONTENT_BUNDLE_KEY);
		this.filePath = bundle.getString(FILEPATH_BUNDLE_KEY);
		this.shareBtn = (Button)this.findViewById(R.id.button1);
		this.cancelBtn = (Button)this.findViewById(R.id.button2);
		this.shareImageView = (ImageView)this.findViewById(R.id.shareImageView); 
		// decodeFile returns null when the file cannot be decoded, so the preview is simply left
		// empty.
		this.shareAppBitmap = BitmapFactory.decodeFile(this.filePath);
		this.shareImageView.setImageBitmap(this.shareAppBitmap);
		this.contentEditView = (EditText)this.findViewById(R.id.editText1);
		this.contentEditView.setText(this.shareContent);
		this.progressBar = (ProgressBar)this.findViewById(R.id.progress);
		this.shareBtn.setOnClickListener(this);
		this.cancelBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Message 1 hides the spinner.
		loadingHandler.sendEmptyMessage(1);
	}

	public void onClick(View v) {
		if (v == this.shareBtn) {
			// The file is checked again at click time because it may have been removed since the
			// preview was shown.
			File file = new File(this.filePath);
			if (!file.exists()) {
				CommonUtil.showWaningToast(this, getString(R.string.share_pic_not_exist));
			} else {
				long length = file.length();
				// 2097152 is 2 × 1024 × 1024, so a 2,097,152-byte file passes and a 2,097,153-byte
				// file is rejected.
				if (length > 2097152) {
					CommonUtil.showWaningToast(this, getString(R.string.share_pic_too_large));
				} else {
					// The spinner stays visible until one of the SDK callbacks sends message 1.
					loadingHandler.sendEmptyMessage(0);
					this.getWeiboOpenFlag();
				}
			}
		} else if (v == this.cancelBtn) {
			this.finish();
		}
	}

	private void getWeiboOpenFlag() {// 获取用户微博开通信息
		try {
			GetWeiboFlagApiCallHandler getH = new GetWeiboFlagApiCallHandler();
			// The answer arrives through getH's onSuccess or onFailure, which continue or end the
			// chain.
			OpenApiSdk.getInstance().getWeiboOpenFlag(getH);
		} catch (SdkCallException sdkex) {
			this.showShareFail(sdkex);
		}
	}

	/**
	 * Failure path shared by all steps; e is null when the response could not be handled, so only
	 * a real exception gets logged, but the toast and hiding the spinner always happen.
	 */
	private void showShareFail(SdkCallException e) {
		if (e != null) {
			Logger.error("do weiboShare exception, msg:"+e.getErrorMessage() + " internalErrCode:" + e.getInternalErrorCode() );
		}
		CommonUtil.showWaningToast(this, this.getString(R.string.weibo_fail));
		loadingHandler.sendEmptyMessage(1);
	}
	
	class GetWeiboFlagApiCallHandler implements SdkHandler {

		public void onSuccess(String rspContent, int statusCode) {
			try {
				JSONObject json = new JSONObject(rspContent);
				// optInt returns 0 when "flag" is missing or not numeric, so such a reply counts
				// as not open.
				int v = json.optInt("flag");
				if (v == 1) {// 可以在微博上发广播
					String content = "";
					content += contentEditView.getText().toString();
					SharePicCallHandler h = new SharePicCallHandler();
					File file = new File(filePath);
					// Second step; SharePicCallHandler hides the spinner whatever the result.
					OpenApiSdk.getInstance().doQQGameShareAppWithPic(h, content, file);
				} else {
					loadingHandler.sendEmptyMessage(1);
					CommonUtil.showWaningToast(ShareAppWithPicActivity.this,
							ShareAppWithPicActivity.this.getString(R.string.weibo_not_notify));
				}
			} catch (Exception jsone) {
				// Catching Exception also covers an SdkCallException thrown by the share call,
				// which then reaches showShareFail with no details logged.
				jsone.printStackTrace();
				showShareFail(null);
			}
		}

		public void onFailure(SdkCallException e) {
			showShareFail(e);
		}
	}
	
	class SharePicCallHandler implements SdkHandler {

		public SharePicCallHandler() {

		}

		public void onSuccess(String rspContent, int statusCode) {
			try {
				JSONObject json = new JSONObject(rspContent);
				// The default of -1 makes a reply without "ret" count as a failure, shown together
				// with the raw response.
				int ret = json.optInt("ret", -1);
				if (ret == 0) {
					CommonUtil.showWaningToast(ShareAppWithPicActivity.this, getString(R.string.share_pic_succeed));
				} else {
					CommonUtil.showWaningToast(ShareAppWithPicActivity.this, getString(R.string.share_pic_fail) + ",errorMsg:" + rspContent);
				}
			} catch (Exception jsone) {
				jsone.printStackTrace();
				CommonUtil.showWaningToast(ShareAppWithPicActivity.this, getString(R.string.weibo_fail));
			}
			loadingHandler.sendEmptyMessage(1);
		}

		public void onFailure(SdkCallException e) {
			showShareFail(e);
		}
	}
	
	/**
	 * Created when the activity is constructed, so it runs on that thread's looper; other message
	 * codes are ignored, and INVISIBLE keeps the bar's layout space.
	 */
	private Handler loadingHandler = new Handler(){
		public void handleMessage(Message message) {
			switch (message.what) {
			case 0:	
				progressBar.setVisibility(View.VISIBLE);
			break;
			case 1:			
				progressBar.setVisibility(View.INVISIBLE);
			break;	
			}
		}
	};
}
