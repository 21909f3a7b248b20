/*
 * Hands out the device id that DeviceIdManager stores, making a random UUID the first time none is
 * there.
 */
package com.ew.commonlogsdk.util;

import android.content.Context;

import com.ew.commonlogsdk.core.DeviceIdManager;

import java.util.UUID;

public final class DeviceIds {

    private DeviceIds() {
    }

    /**
     * The device id that DeviceIdManager keeps, made and saved on the first call that finds none.
     */
    public static synchronized String getDeviceId(Context context) {
        DeviceIdManager manager = DeviceIdManager.getInstance();
        String did = manager.getDid();
        // getDid must not return null here; an empty string means no id has been saved yet.
        if (did.isEmpty()) {
            did = UUID.randomUUID().toString();
            manager.saveDid(did);
        }
        return did;
    }
}
