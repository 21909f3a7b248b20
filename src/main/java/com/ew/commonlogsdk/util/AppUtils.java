/*
 * Static helpers for the app's identity and for thread checks; the package-info readers fall back
 * to defaults instead of throwing.
 */
package com.ew.commonlogsdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.UUID;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * A new random id on every call.
     */
    public static String getTraceId() {
        // Random, so each call gives a new id, and nothing here keeps it.
        return UUID.randomUUID().toString();
    }

    /**
     * The app's versionCode, or 0 when its package info can't be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The app's versionName, or "" when its package info can't be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static boolean isMainThread() {
        // Compares looper objects; a thread with no looper gets null from myLooper and so counts
        // as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            // Any failure, such as an unknown package name, yields null, which the two callers
            // turn into 0 or "".
            return null;
        }
    }
}
