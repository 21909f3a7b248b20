/*
 * Holds process-wide switches; the field is volatile, so a change made on one thread is seen by
 * later reads on any other.
 */
package com.ew.commonlogsdk.util;

public final class ConfigFlags {

    /**
     * When off, NetworkUtil reports the network as always available.
     */
    public static volatile boolean networkCheckEnabled = true;

    private ConfigFlags() {
    }
}
