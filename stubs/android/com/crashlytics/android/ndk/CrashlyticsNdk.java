package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics NDK kit: the Fabric SDK is not available here.
 */
public class CrashlyticsNdk extends Kit {
}
