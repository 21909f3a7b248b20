/*
 * Reports whether the device has a usable network, based on ConnectivityManager's active network,
 * and whether a URL answers at all over HTTP.
 */
package com.ew.commonlogsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

    private static String cachedText;


    public static boolean isNetworkAvailable(Context context) {
        // With the check disabled through ConfigFlags, every caller is told the network is
        // available.
        if (!ConfigFlags.networkCheckEnabled) {
            return true;
        }
        // Starts as true, so a failure while querying connectivity reports the network as
        // available rather than absent.
        boolean available = true;
        try {
            // Fetched again on every call, so a lost or regained network is seen at once.
            NetworkInfo info = getActiveNetworkInfo(context);

            available = info != null && info.isAvailable();
        } catch (Exception e) {
        }
        return available;

    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // Uses the application context, so the lookup does not depend on the caller's own context.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    /**
     * True when the URL answers with any HTTP status within timeoutMs.
     */
    public static boolean isReachable(String url, int timeoutMs) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            try {
                // Any status, including 4xx and 5xx, counts as reachable; only an exception such
                // as a bad URL, a timeout or a refused connection yields false.
                connection.getResponseCode();
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static String getNetworkName(Context context) {
        return "";
    }

}
