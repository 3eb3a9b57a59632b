// Stand-in for Google Play services' GooglePlayServicesUtil: the push stand-in (GoogleCloudMessaging) is always present.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether Google Play services can be used on this device.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * @param context any context of the app.
     * @return {@link ConnectionResult#SUCCESS}: the stand-in push client ships with the app.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * @param errorCode a result of {@link #isGooglePlayServicesAvailable(Context)}.
     * @return true when the user can fix the error by installing, updating or enabling Google
     *         Play services.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }
}
