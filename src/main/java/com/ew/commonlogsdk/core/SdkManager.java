package com.ew.commonlogsdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ew.commonlogsdk.util.AppUtils;
import com.ew.commonlogsdk.util.Logger;

import java.lang.reflect.Method;

public class SdkManager {
    // private constructor prevents instantiation
    private SdkManager() {
    }

    private static Context appContext;
    private static Handler mainHandler;

    /**
     * init must come first, because SdkConfig.getDefaultInstance reads its context from
     * getContext.
     */
    public static void initSdk(Context context) {
        init(context);
        Logger.init(context);
        SdkConfig.getDefaultInstance();
    }


    /**
     * Stores the application context of the given context.
     *
     * @param context any context of the app
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the stored context, falling back to the current application found by reflection.
     *
     * @return application context, or null if none could be found
     */
    public static Context getContext() {
        if (appContext == null) {
            // A null result is not kept, so the lookup is tried again on the next call.
            appContext = ApplicationHolder.getInstance().getApplication();
        }
        return appContext;
    }

    /**
     * Finds the running Application through the hidden ActivityThread.currentApplication method
     * and keeps it once found.
     */
    static class ApplicationHolder {
        private static final ApplicationHolder INSTANCE = new ApplicationHolder();
        private Application application;

        private ApplicationHolder() {
        }

        public static ApplicationHolder getInstance() {
            return INSTANCE;
        }

        public Application getApplication() {
            try {
                if (application == null) {
                    Class<?> activityThread = Class.forName("android.app.ActivityThread");
                    Method method = activityThread.getMethod("currentApplication");
                    // Any failure is printed and yields null. The lookup is retried on the next
                    // call because application stays null.
                    application = (Application) method.invoke(null, (Object[]) null);
                }
                return application;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Lazily creates a handler on the main looper.
     * @return the main thread handler
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Runs the task at once on the main thread, otherwise posts it to the main handler.
     * @param r task to run, ignored if null
     */
    public static void runOnUiThread(Runnable r) {
        if (r == null) {
            return;
        }

        // On the main thread the task runs synchronously, ahead of anything already posted to the
        // handler.
        if (AppUtils.isMainThread()) {
            r.run();
        } else {
            getMainHandler().post(r);
        }
    }
}
