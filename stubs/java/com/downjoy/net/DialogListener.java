/*
 * Stand-in for the Downjoy SDK, a sign-in service that is not rebuilt here: only the members the
 * launcher calls.
 */
package com.downjoy.net;

import android.os.Bundle;

import com.downjoy.error.DialogError;
import com.downjoy.error.DownjoyError;

public interface DialogListener
{
	void onComplete(Bundle values);

	void onDownjoyError(DownjoyError e);

	void onError(DialogError e);

	void onCannel();
}
