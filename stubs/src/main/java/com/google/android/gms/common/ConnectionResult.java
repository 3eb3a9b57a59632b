// Stand-in for Google Play services' ConnectionResult: only the result codes the SDK and GooglePlayServicesUtil use.
package com.google.android.gms.common;

/**
 * Result codes of the Google Play services availability check.
 */
public class ConnectionResult {

    /** Google Play services is available. */
    public static final int SUCCESS = 0;
    /** Google Play services is not installed. */
    public static final int SERVICE_MISSING = 1;
    /** The installed Google Play services is out of date. */
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    /** The installed Google Play services has been disabled. */
    public static final int SERVICE_DISABLED = 3;
}
