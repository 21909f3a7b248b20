package com.ew.commonlogsdk.core;

import android.content.Context;

import com.ew.commonlogsdk.util.Logger;
import com.ew.commonlogsdk.util.PrefsStore;

public class SdkConfig {
    private static SdkConfig instance;
    private static final String TAG = Logger.makeTag("SDKConfigs");

    private boolean isAppMode = false;

    private SdkConfig() {
        // private constructor prevents instantiation
    }

    // Singleton pattern with double-checked locking
    public static SdkConfig getDefaultInstance() {
        return getInstance(SdkManager.getContext());
    }

    public static SdkConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (SdkConfig.class) {
                if (instance == null) {
                    instance = new SdkConfig();
                }
            }
            // Runs only while instance was seen as null, and reads PrefsStore whatever context is
            // given. App mode is on only when the stored value is 0; the default of 1 means off.
            instance.isAppMode = PrefsStore.getInteger(LogConstants.AppModeKeys.appModeKey, 1) == 0;
        }
        return instance;
    }





    @Override
    public String toString() {
        return super.toString();
    }
}
