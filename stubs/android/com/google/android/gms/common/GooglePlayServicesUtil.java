package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil: the Play services host app is not on
 * this machine. The recoverable codes are SERVICE_MISSING (1), SERVICE_VERSION_UPDATE_REQUIRED (2),
 * SERVICE_DISABLED (3) and SERVICE_INVALID (9).
 */
public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
	}

	/**
	 * requestCode is ignored and only OK is offered, whereas the library's dialog can start the
	 * Play services install or update.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is not available (error " + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
