/*
 * Compares the app's manifest target SDK and the device's running API level against Marshmallow
 * and R.
 */
package com.ew.commonlogsdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Build.VERSION_CODES;

/**
 * 检查 SDK 版本
 */
public class SdkVersion {


    public static int getTargetSdkVersion(Context context) {
        // A null context reads as target 0, so isTargetAtLeastMarshmallow returns false.
        if (context == null) {
            return 0;
        }
        return context.getApplicationInfo().targetSdkVersion;
    }


    public static boolean isTargetAtLeastMarshmallow(Context context) {
        return getTargetSdkVersion(context) >= VERSION_CODES.M;
    }


    public static boolean hasRuntimePermissions() {
        // Depends only on the device API level, not on the app's target SDK.
        return isApiLevelMarshmallow();
    }


    public static boolean isApiLevelMarshmallow() {

        return Build.VERSION.SDK_INT >= VERSION_CODES.M;
    }


    public static boolean isApiLevelR() {
        return Build.VERSION.SDK_INT >= VERSION_CODES.R;
    }
}
