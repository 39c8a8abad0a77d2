/*
 * Stand-in for the Downjoy SDK, a sign-in service that is not rebuilt here: only the members the
 * launcher calls.
 */
package com.downjoy.net;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class Downjoy
{
	private static final AtomicLong NEXT_MID = new AtomicLong(10000);

	private final String merchantId;
	private final String appKey;

	public Downjoy(String merchantId, String appKey)
	{
		this.merchantId = merchantId;
		this.appKey = appKey;
	}

	/** Signs a player in at once and answers onComplete with the member id (mid) and a token. */
	public void dialog(Context context, String path, String title, DialogListener listener)
	{
		Bundle values = new Bundle();
		values.putString("mid", String.valueOf(NEXT_MID.incrementAndGet()));
		values.putString("token", UUID.randomUUID().toString().replace("-", ""));
		listener.onComplete(values);
	}
}
