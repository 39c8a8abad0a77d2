package com.tencent.android.sdk;

/**
 * Answer of an Open API call, given on the main thread.
 */
public interface SdkHandler {
	/**
	 * onSuccess only comes with status 200.
	 */
	void onSuccess(String rspContent, int statusCode);

	void onFailure(SdkCallException e);
}
