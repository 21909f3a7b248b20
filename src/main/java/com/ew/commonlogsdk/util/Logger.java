/*
 * Thin wrappers over android.util.Log that share a tag prefix through makeTag. Only d is gated, by
 * a flag that init sets from the app's debuggable flag, so debug lines stay silent until init has
 * run.
 */
package com.ew.commonlogsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * android.util.Log with one tag prefix. Debug lines are written only for a debuggable app, once
 * init has seen it; warnings and errors always.
 */
public class Logger {

    private static final String TAG_PREFIX = "EEvent-";

    private static volatile boolean debugEnabled;

    private Logger() {
    }

    public static void init(Context context) {
        // The flag is volatile, so a later call on any thread sees the value init stored.
        debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String makeTag(String name) {
        return TAG_PREFIX + name;
    }

    public static void d(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
