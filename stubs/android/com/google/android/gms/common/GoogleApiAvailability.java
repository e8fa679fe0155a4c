package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiAvailability: the Play services host app is not on
 * this machine. It reports Play services present (0, ConnectionResult.SUCCESS).
 */
public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/**
	 * The context is ignored and nothing is checked, while the library inspects the device's Play
	 * services.
	 */
	public int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}
}
