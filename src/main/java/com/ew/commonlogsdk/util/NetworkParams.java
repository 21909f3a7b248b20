/*
 * Gives the params that every request carries, read afresh on each call from the last saved
 * ReportConfig and from the device id of the SdkManager context.
 */
package com.ew.commonlogsdk.util;

import com.ew.commonlogsdk.core.SdkManager;
import com.ew.commonlogsdk.util.config.GlobalConfigStore;

import java.util.HashMap;
import java.util.Map;

public final class NetworkParams {

    private NetworkParams() {
    }

    public static final class CommonParams {

        private CommonParams() {
        }

        /**
         * Sent with every request: the appkey, by which the server finds the appsec, and the
         * device id.
         */
        public static Map<String, String> getCommonParams() {
            // A new map is made on each call, so a caller may add its own entries without touching
            // anyone else's.
            Map<String, String> params = new HashMap<>();
            params.put("appkey", GlobalConfigStore.getInstance().getConfig().getAppkey());
            params.put("did", DeviceIds.getDeviceId(SdkManager.getContext()));
            return params;
        }
    }
}
