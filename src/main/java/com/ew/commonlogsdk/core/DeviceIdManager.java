/*
 * Keeps a device id in PrefsStore, with a per-process cache, plus a last-time value held only in
 * memory. saveDid writes the id and clears the cache. getDid fills the cache from PrefsStore
 * whenever it is empty. Both are synchronized on the single instance.
 */
package com.ew.commonlogsdk.core;

import com.ew.commonlogsdk.util.PrefsStore;

public class DeviceIdManager {
    
    private static final String KEY_ENCRYPTED_DID = "EEvent_DID";

    private DeviceIdManager() {
    }

    public static DeviceIdManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance, and JVM class initialization
     * creates the instance exactly once.
     */
    private static final class InstanceHolder {
        static final DeviceIdManager INSTANCE = new DeviceIdManager();
    }

    /**
     * Not synchronized and not persisted, so it resets when the process restarts.
     */
    private long lastTime = 0;
    private String did = "";

    public void setLastTime(long time) {
        this.lastTime = time;
    }

    public long getLastTime() {
        return lastTime;
    }

    public synchronized void saveDid(String did) {
        PrefsStore.putEncryptedString(KEY_ENCRYPTED_DID, did);
        // The next getDid reads the saved id.
        this.did = "";
    }

    public synchronized String getDid() {
        // While nothing is stored, the read yields "" and the cache stays empty, so every call
        // reads PrefsStore again.
        if (did.isEmpty()) {
            this.did = PrefsStore.getString(KEY_ENCRYPTED_DID, "");
        }
        return did;
    }
}
