package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit: the Fabric SDK is not available here. A kit is a service started
 * through Fabric.with.
 */
public abstract class Kit {
}
