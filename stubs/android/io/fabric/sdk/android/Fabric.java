package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric: the Fabric SDK is not available here. with() starts no kit and reports
 * nothing anywhere.
 */
public class Fabric {

	/**
	 * A new object is returned on each call, unlike Fabric's single shared instance.
	 */
	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}
}
