/*
 * Stand-in for the OAID provider's client (HMS Ads identifier), an ad service that is not rebuilt: it
 * gives one random id per process, so the SDK's OAID look-up runs on the example's and the tests'
 * class path. Only the members the SDK calls.
 */
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String ID = UUID.randomUUID().toString();

    /**
     * Ignores the context and never fails, while the HMS client uses the context to reach its
     * identifier service.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {

        public String getId() {
            return ID;
        }
    }
}
