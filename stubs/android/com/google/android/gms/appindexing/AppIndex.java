package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' App Indexing entry point: the Play services host app is not
 * on this machine.
 */
public final class AppIndex {
	/**
	 * This is an empty Api with nothing behind it, unlike the library's App Indexing API.
	 */
	public static final Api API = new Api();

	private AppIndex() {
	}
}
