/*
 * Shows one app-wide indeterminate progress dialog at a time; show closes any dialog still open
 * before opening a new one, and dismiss closes it.
 */
package com.galrelin.common.networking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConnectionProgress {

	/**
	 * message must hold a string resource id before show is called; a hint of 0 means there is no
	 * second line.
	 */
	public static int message;
	public static int hint;
	private static ProgressDialog dialog;

	public static void show(Context ctx) {
		show(ctx, null);
	}

	public static void show(Context ctx, DialogInterface.OnCancelListener onCancel) {
		dismiss();
		dialog = new ProgressDialog(ctx);
		dialog.setIndeterminate(true);
		dialog.setMessage(hint == 0 ? ctx.getString(message) : ctx.getString(message) + "\n" + ctx.getString(hint));
		// Only a dialog with a cancel listener can be cancelled by the user.
		dialog.setCancelable(onCancel != null);
		dialog.setOnCancelListener(onCancel);
		dialog.show();
	}

	public static void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
