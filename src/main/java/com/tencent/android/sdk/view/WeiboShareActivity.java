/*
 * Shows a game icon, name, detail and editable share text taken from the intent extras, in
 * portrait only. The share button accepts text of 1 to 100 characters. It then asks the SDK for
 * the user's weibo open flag, and when the flag is 1 it posts the text through doWeiboShare. Each
 * step reports back through an inner SdkHandler, and results are shown as toasts. There is no
 * progress indicator here, so failures are only logged and toasted.
 */
package com.tencent.android.sdk.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.android.sdk.OpenApiSdk;
import com.tencent.android.sdk.R;
import com.tencent.android.sdk.SdkCallException;
import com.tencent.android.sdk.SdkHandler;
import com.tencent.android.sdk.common.CommonUtil;
import com.tencent.android.sdk.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboShareActivity extends Activity {
	/**
	 * The icon is passed as an int resource id and the other three values as strings; any that are
	 * absent leave the layout's defaults in place.
	 */
	public final static String SELF_GAMEICON_KEY = "self_gameicon_bundle_key";
	public final static String SELF_GAMENAME_KEY = "self_gamename_bundle_key";
	public final static String SELF_GAMEDETAIL_KEY = "self_gamedetail_bundle_key";
	public final static String SELF_CONTENT_KEY = "self_shareconent_bundle_key";

	private ImageButton backBtn = null;
	private Button Btn_wb_share = null;
	private ImageView gameIcon = null;
	private TextView gameName = null;
	private TextView gameDetail = null;
	private EditText shareContent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_share);

		Bundle bundle = getIntent().getExtras();
		// getInt returns 0 when the key is missing, which makes the icon step below skip.
		int selfGameIconId = bundle.getInt(SELF_GAMEICON_KEY);
		Logger.error("on WeiboShare onCreate, selfGameIcon" + selfGameIconId);
		String selfGameName = bundle.getString(SELF_GAMENAME_KEY);
		String selfGameDetail = bundle.getString(SELF_GAMEDETAIL_KEY);
		String selfShareContent = bundle.getString(SELF_CONTENT_KEY);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		backBtn = (ImageButton) WeiboShareActivity.this.findViewById(R.id.ImgBtn_wb_ret);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		shareContent = (EditText) this.findViewById(R.id.EditText_wb_content);
		gameIcon = (ImageView) this.findViewById(R.id.ImgView_gameIcon);
		gameName = (TextView) this.findViewById(R.id.TextView_gameName);
		gameDetail = (TextView) this.findViewById(R.id.TextView_gameDetail);
		// A view is only overwritten when CommonUtil.ckIsEmpty does not flag the value, so
		// otherwise the layout's own text stays.
		if (!CommonUtil.ckIsEmpty(selfShareContent)) {
			shareContent.setText(selfShareContent);
		}
		if (!CommonUtil.ckIsEmpty(selfGameName)) {
			gameName.setText(selfGameName);
		}
		if (!CommonUtil.ckIsEmpty(selfGameDetail)) {
			gameDetail.setText(selfGameDetail);
		}
		// Resource ids are positive, so 0 here means no icon was supplied.
		if (selfGameIconId > 0) {
			gameIcon.setImageResource(selfGameIconId);
		}

		Btn_wb_share = (Button) this.findViewById(R.id.Btn_wb_share);
		Btn_wb_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Counts UTF-16 chars in the current text: an empty box warns, 100 characters
				// passes, and 101 warns.
				if (0 >= shareContent.getText().toString().length()) {
					CommonUtil.showWaningToast(WeiboShareActivity.this, "请输入您要分享的内容...");
				} else if (100 < shareContent.getText().toString().length()) {
					CommonUtil.showWaningToast(WeiboShareActivity.this, "最多分享100个字符啦...");
				} else {
					Logger.debug("conteng:" + shareContent.getText().toString());
					doWeiboShare(shareContent.getText().toString());
				}
			}
		});
	}

	private void showShareFail(SdkCallException e) {
		if (e != null) {
			Logger.error("do weiboShare exception, msg:" + e.getErrorMessage()
					+ " internalErrCode:" + e.getInternalErrorCode());
		}
		CommonUtil.showWaningToast(this, this.getString(R.string.weibo_fail));
	}

	private void getWeiboOpenFlag(String content) {// 获取用户微博开通信息
		try {
			// The text travels inside the handler because the actual post happens later, inside
			// the flag callback.
			GetWeiboFlagApiCallHandler getH = new GetWeiboFlagApiCallHandler(content);
			// The context is set just before the call, since this screen does not set it in
			// onCreate.
			OpenApiSdk.setmContext(this);
			OpenApiSdk.getInstance().getWeiboOpenFlag(getH);
		} catch (SdkCallException sdkex) {
			this.showShareFail(sdkex);
		}
	}

	/**
	 * The flag check always comes before the post; nothing calls doWeiboShare on the SDK directly.
	 */
	private void doWeiboShare(String content) {
		getWeiboOpenFlag(content);
	}

	class GetWeiboFlagApiCallHandler implements SdkHandler {
		/**
		 * Text that was already length-checked in the click listener.
		 */
		private String content = null;

		public GetWeiboFlagApiCallHandler(String content) {
			this.content = content;
		}

		public void onSuccess(String rspContent, int statusCode) {
			try {
				JSONObject json = new JSONObject(rspContent);
				// A missing or non-numeric "flag" reads as 0, which takes the not-open branch.
				int v = json.optInt("flag");
				if (v == 1) {
					WeiboApiCallHandler h = new WeiboApiCallHandler();
					// The second argument is a fixed string passed through unchanged.
					OpenApiSdk.getInstance().doWeiboShare(h, content,
							"http://android-ret");
				} else {
					CommonUtil.showWaningToast(WeiboShareActivity.this,
							WeiboShareActivity.this.getString(R.string.weibo_not_notify));
				}
			} catch (Exception e) {
				// Catching Exception also covers an SdkCallException thrown by doWeiboShare; its
				// message is logged here before the generic failure toast.
				Logger.error("on WeiboShareActivity.GetWeiboFlagApiCallHandler exception, msg:"
						+ e.getMessage());

				showShareFail(null);
			}
		}

		public void onFailure(SdkCallException e) {
			showShareFail(e);
		}
	}

	class WeiboApiCallHandler implements SdkHandler {

		public void onSuccess(String rspContent, int statusCode) {
			try {
				JSONObject json = new JSONObject(rspContent);
				// Without a default, a reply that has no "ret" reads as 0 and shows the success
				// toast.
				int ret = json.optInt("ret");
				if (ret == 0) {
					CommonUtil.showWaningToast(WeiboShareActivity.this, "微博分享成功");
				} else {
					CommonUtil.showWaningToast(WeiboShareActivity.this, "对不起,微博分享失败啦");
				}
			} catch (JSONException e) {
				// Only JSON parse errors are caught here; the response text itself is not logged.
				Logger.error("on WeiboShareActivity.WeiboApiCallHandler exception, msg:"
						+ e.getMessage());
				showShareFail(null);
			}
		}

		public void onFailure(SdkCallException e) {
			// Transport or SDK errors from the post go through the same log-and-toast path.
			showShareFail(e);
		}
	}

}
