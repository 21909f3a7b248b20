/*
 * Decrypts response data through CryptoUtil, using the storage key of the config saved last, which
 * is read anew on every call.
 */
package com.ew.commonlogsdk.util;

import com.ew.commonlogsdk.util.config.GlobalConfigStore;

/**
 * The remote config's data comes encrypted with the sign key.
 */
public final class ResponseDecoder {

    private ResponseDecoder() {
    }

    public static String decodeResponse(String data) throws Exception {
        return CryptoUtil.decrypt(data, GlobalConfigStore.getInstance().getConfig().getStorageKey());
    }
}
