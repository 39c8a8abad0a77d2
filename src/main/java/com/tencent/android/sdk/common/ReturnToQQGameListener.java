/*
 * Declares a single no-argument callback, appOnDestorySyncNotify, for implementers.
 */
package com.tencent.android.sdk.common;

public interface ReturnToQQGameListener {
	public void appOnDestorySyncNotify();
}
