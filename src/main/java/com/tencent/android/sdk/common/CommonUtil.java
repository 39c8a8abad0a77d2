package com.tencent.android.sdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

public class CommonUtil {

	public static void showWaningToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean ckIsEmpty(String str) {
		// A string of only whitespace counts as empty.
		return str == null || str.trim().length() == 0;
	}

	public static String htmlEncode(String str) {
		// null gives an empty string.
		return str == null ? "" : TextUtils.htmlEncode(str);
	}

	public static String bytes2HexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				// Upper-case hex: {0x0a, -1} -> "0AFF".
				sb.append(String.format("%02X", b & 0xff));
			}
		}
		return sb.toString();
	}

	/** Reads two hex digits a byte; text that is not hex throws NumberFormatException. */
	public static byte[] hexStr2Bytes(String hex) {
		// Each pair is read base 16 regardless of case: "0aff" and "0AFF" both give {10, -1}.
		if (hex.length() % 2 != 0) {
			throw new NumberFormatException("odd length hex: " + hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** An error that ends the screen: its one button closes the activity. */
	public static void showExitErrorDialog(final Context context, String title, String message) {
		showAlertDialog(context, title, message, "确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With a context that is not an Activity, the button only closes the dialog.
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		}, null, null, null);
	}

	/** A dialog with a positive button and, when negativeText is given, a negative one. */
	public static void showAlertDialog(Context context, String title, String message, String positiveText,
			DialogInterface.OnClickListener positiveListener, String negativeText,
			DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, positiveListener);
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negativeListener);
		}
		// Without a cancelListener, back still dismisses the dialog, and nothing is told.
		if (cancelListener != null) {
			builder.setOnCancelListener(cancelListener);
		}
		builder.show();
	}
}
