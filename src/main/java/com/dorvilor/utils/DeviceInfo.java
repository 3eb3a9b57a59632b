/*
 * Gathers device, locale and app-package facts into one object whose getters report them, mostly
 * as text. The constructor reads Build constants, loads the "device_id" value through
 * PreferencesHelper or creates and stores a random UUID, classifies the screen size, computes the
 * time zone offset and asks PackageManager for the package name, version and label. Opt-in,
 * advertising id and push settings start unset and are filled later by setters. Number fields are
 * turned into decimal strings by their getters.
 */
package com.dorvilor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public final class DeviceInfo {
    private final String brand;
    private final String device;
    private String deviceId;
    private boolean newDevice = false;
    private final String manufacturer;
    private final String model;
    private final String product;
    private final String osVersion;
    private final int sdkInt;
    private final String screenType;
    private final String platform;
    private final String language;
    private final String timezoneOffset;
    /**
     * Package name, version name, version code and app name stay non-final because they are
     * assigned only inside the try block. If the lookup throws, the strings stay null and
     * versionCode stays 0.
     */
    private String packageName;
    private String versionName;
    private int versionCode;
    private String appName;
    /**
     * A Boolean rather than a boolean, so null can mean setOptIn was never called.
     */
    private Boolean optIn;
    private String advertisingId;
    private boolean pushEnabled;
    private String pushRegistrationId;

    public DeviceInfo(Context context) {
        this.brand = Build.BRAND;
        this.device = Build.DEVICE;
        // Generate and store a device id the first time one is needed.
        PreferencesHelper keyValueStore = new PreferencesHelper(context);
        String deviceId = keyValueStore.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            keyValueStore.putString("device_id", deviceId);
            // True only on the run that generated and stored the id, until clearNewDevice() resets
            // it.
            this.newDevice = true;
        }
        this.deviceId = deviceId;
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.product = Build.PRODUCT;
        this.osVersion = Build.VERSION.RELEASE;
        this.sdkInt = Build.VERSION.SDK_INT;
        // Sizes large and xlarge count as tablet; small and normal count as phone.
        boolean largeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        this.screenType = largeScreen ? "tablet" : "phone";
        this.platform = "Android";
        this.language = Locale.getDefault().getLanguage();
        // Calendar.getInstance uses the default time zone at the current moment, so DST_OFFSET is
        // nonzero only while daylight time is in effect at construction.
        Calendar calendar = Calendar.getInstance();
        // Both offsets are in milliseconds. Their sum divided by 60000 gives minutes, so UTC+5:30
        // gives 19800000 ms and "330".
        this.timezoneOffset = ((calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000) + "";
        try {
            PackageManager packageManager = context.getPackageManager();
            // packageName is set only after this lookup succeeds.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            this.packageName = context.getPackageName();
            this.versionName = packageInfo.versionName;
            this.versionCode = packageInfo.versionCode;
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageInfo.packageName, 0);
            // A null ApplicationInfo yields "Unknown" rather than an exception from
            // getApplicationLabel.
            this.appName = applicationInfo == null ? "Unknown" : packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only printed, so construction still completes with whichever
            // package fields were assigned before the throw.
            e.printStackTrace();
        }
    }

    public final boolean isNewDevice() {
        return this.newDevice;
    }

    public final void clearNewDevice() {
        this.newDevice = false;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final String getModel() {
        return this.model;
    }

    public final String getOsVersion() {
        return this.osVersion;
    }

    /**
     * Converts the stored SDK level to decimal text, so level 33 gives "33".
     */
    public final String getSdkInt() {
        return this.sdkInt + "";
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final String getVersionName() {
        return this.versionName;
    }

    public final String getPlatform() {
        return this.platform;
    }

    public final String getScreenType() {
        return this.screenType;
    }

    /**
     * Returns null when the package lookup failed.
     */
    public final CharSequence getAppName() {
        return this.appName;
    }

    /**
     * True once both setOptIn and a non-null setAdvertisingId have been called. An opt-in of false
     * still counts.
     */
    public final boolean hasOptInAndId() {
        return this.optIn != null && this.advertisingId != null;
    }

    public final void setOptIn(boolean optIn) {
        this.optIn = Boolean.valueOf(optIn);
    }

    public final String getOptInString() {
        // An opt-in that was never set reports "NO", the same as an explicit false.
        if (this.optIn == null || !this.optIn.booleanValue()) {
            return "NO";
        }
        return "YES";
    }

    public final String getAdvertisingId() {
        return this.advertisingId;
    }

    public final void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public final void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public final void setPushRegistrationId(String pushRegistrationId) {
        this.pushRegistrationId = pushRegistrationId;
    }

    public final String getTimezoneOffset() {
        return this.timezoneOffset;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    /**
     * Reports "0" when the package lookup failed, since versionCode is then never assigned.
     */
    public final String getVersionCode() {
        return Integer.toString(this.versionCode);
    }
}
