/*
 * Stand-in for Fabric's Crashlytics kit, which reports crashes to Fabric's servers: it does
 * nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
