package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: the Play services host app is not on this machine.
 * It names an API a GoogleApiClient is built with.
 */
public final class Api {
}
