/*
 * Process-wide holder of one ReportConfig. It starts as a default-built config, so readers get an
 * object before any save, and each save swaps in the caller's object, which is then shared rather
 * than copied.
 */
package com.ew.commonlogsdk.util.config;

import com.ew.commonlogsdk.bean.ReportConfig;

/**
 * Keeps the config of the reporter that was initialised last, for the requests and the common
 * params to read.
 */
public final class GlobalConfigStore {

    private static final GlobalConfigStore INSTANCE = new GlobalConfigStore();

    private volatile ReportConfig config = new ReportConfig();

    private GlobalConfigStore() {
    }

    public static GlobalConfigStore getInstance() {
        return INSTANCE;
    }

    public void saveConfig(ReportConfig config) {
        this.config = config;
    }

    public ReportConfig getConfig() {
        return config;
    }
}
