package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit: the Fabric SDK is not available here.
 */
public class Crashlytics extends Kit {
}
