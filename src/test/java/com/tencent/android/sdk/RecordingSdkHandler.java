/*
 * An SdkHandler that keeps each success as its status code and body joined by a space, and each
 * failure exception, in public lists for tests to read afterwards. loginThroughSignInLibrary sets
 * the OpenApiSdk context first, then hands two messages to a ResultFromMiddleJar that reports to a
 * new handler, and returns that handler.
 */
package com.tencent.android.sdk;

import android.os.Message;

import com.tencent.android.sdk.receiver.ResultFromMiddleJar;

import java.util.ArrayList;
import java.util.List;

/** Keeps each answer, and logs a player in as a game does through the sign-in library. */
public class RecordingSdkHandler implements SdkHandler {
	public final List<String> successes = new ArrayList<String>();
	public final List<SdkCallException> failures = new ArrayList<SdkCallException>();

	public void onSuccess(String rspContent, int statusCode) {
		successes.add(statusCode + " " + rspContent);
	}

	public void onFailure(SdkCallException e) {
		failures.add(e);
	}

	public static RecordingSdkHandler loginThroughSignInLibrary(android.content.Context context) {
		OpenApiSdk.setmContext(context);
		RecordingSdkHandler handler = new RecordingSdkHandler();
		ResultFromMiddleJar result = new ResultFromMiddleJar(handler);
		result.handleMessage(Message.obtain(result, 10));
		result.handleMessage(Message.obtain(result, 4));
		return handler;
	}
}
