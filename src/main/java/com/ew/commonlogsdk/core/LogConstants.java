/*
 * Groups fixed values into nested holder classes: two priority levels, a default mode, preference
 * key strings, an app-mode key, integer on and off flags, and retention settings. Every member is
 * a public static final constant.
 */
package com.ew.commonlogsdk.core;

import java.util.concurrent.TimeUnit;

public final class LogConstants {

    public static final class PriorityLevels {

        public static final int levelLow = 1;
        public static final int levelHigh = 3;
    }

    public static final class ModeValues {

        public static final int defaultMode = 0;
    }

    public static final class PreferenceKeys {

        public static final String initDomainTypeKey = "init_domain_type";
        public static final String oaidKey = "OAID";
        public static final String lastMethodKey = "LastMethod";
        public static final String firstOpenKey = "FirstOpen";
        public static final String isActKey = "isAct";
    }

    public static final class AppModeKeys {

        public static final String appModeKey = "MR_SDK_APP_MODE";
    }

    public static final class BooleanFlags {

        public static final int disabled = 0;
        public static final int enabled = 1;
    }

    public static final class RetentionConfig {

        public static final int maxBatchSize = 10;
        /**
         * TimeUnit turns these 14 days into 1,209,600,000 ms.
         */
        public static final long retentionMillis = TimeUnit.DAYS.toMillis(14);
        public static final String charsetName = "UTF-8";
    }
}
