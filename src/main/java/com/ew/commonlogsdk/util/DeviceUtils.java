/*
 * Keeps device data in static fields that the SDK reads through getDeviceParams and getOAID. The
 * advertising ids are fetched on LogTaskManager's queue by reflection: a static
 * getAdvertisingIdInfo(context) on the named client class, then getId() on what it returns. An
 * empty result leaves the old value in place. The IP address is read once at once and then on a
 * repeating schedule. The shared fields are volatile and replaced whole, never changed in place,
 * so a reader on any thread sees either the old or the new value.
 */
package com.ew.commonlogsdk.util;

import android.content.Context;
import android.os.Build;

import com.ew.commonlogsdk.core.CallbackTask;
import com.ew.commonlogsdk.core.LogTaskManager;
import com.ew.commonlogsdk.open.SimpleCallback;
import com.ew.commonlogsdk.util.reflect.ReflectInvoker;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The device's ids and addresses. The advertising ids come from the services the device has,
 * found by name, so the library links against neither; without one the id stays empty.
 */
public final class DeviceUtils {

    /**
     * Looked up with Class.forName only when a fetch runs, so a missing class fails that one task.
     */
    private static final String GAID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private static final String OAID_CLIENT = "com.huawei.hms.ads.identifier.AdvertisingIdClient";
    /**
     * Saved as the type beside any OAID that fetchOaid obtains.
     */
    private static final String OAID_TYPE = "hms";

    /**
     * Empty until a fetch or cacheOaid sets it; getDeviceParams sends the empty value as it is.
     */
    private static volatile String oaid = "";
    private static volatile String gaid = "";
    private static volatile String ipAddress = "";
    /**
     * setDeviceParams replaces it with a fresh copy and never changes it in place, so
     * getDeviceParams never reads a map mid-update.
     */
    private static volatile Map<String, Object> deviceParams = new HashMap<>();

    public interface OaidFinishListener {
        void finish();
    }

    public interface FinishListener {
        void finish();
    }

    private DeviceUtils() {
    }

    public static String getOAID() {
        return oaid;
    }

    /**
     * Keeps the OAID and its type, also in preferences under EEvent_NEW_OAID and
     * EEvent_NEW_OAID_TYPE.
     */
    public static void cacheOaid(String oaid, String type) {
        // The field is set before the preferences are written, so a reader in between already sees
        // the new id.
        DeviceUtils.oaid = oaid;
        PrefsStore.putEncryptedString("EEvent_NEW_OAID", oaid);
        PrefsStore.putEncryptedString("EEvent_NEW_OAID_TYPE", type);
    }

    /**
     * Asks the OAID service off the calling thread; the listener runs either way.
     */
    public static void fetchOaid(Context context, OaidFinishListener listener) {
        fetchAdvertisingId(context, OAID_CLIENT, new SimpleCallback<String>() {
            @Override
            public void callback(String id) {
                // A null or empty id keeps the previous OAID; the listener is told in both cases.
                if (!StringUtils.isEmpty(id)) {
                    cacheOaid(id, OAID_TYPE);
                }
                listener.finish();
            }
        });
    }

    /**
     * Asks Google Play services for the GAID off the calling thread; the listener runs either way.
     */
    public static void fetchGaid(Context context, FinishListener listener) {
        fetchAdvertisingId(context, GAID_CLIENT, new SimpleCallback<String>() {
            @Override
            public void callback(String id) {
                if (!StringUtils.isEmpty(id)) {
                    // Unlike the OAID, the GAID is held only in memory.
                    gaid = id;
                }
                listener.finish();
            }
        });
    }

    private static void fetchAdvertisingId(Context context, String clientClass, SimpleCallback<String> callback) {
        LogTaskManager.getInstance().enqueue(new CallbackTask<>(
            "fetchAdvertisingId",
            new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // The client class method takes the context as its only argument. The result
                    // of getId is cast to String, so any other return type makes the task fail.
                    Object info = ReflectInvoker.invokeStatic(Class.forName(clientClass),
                            "getAdvertisingIdInfo", new Object[]{context});
                    return (String) ReflectInvoker.invoke(info, "getId", new Object[0]);
                }
            },
            callback
        ));
    }

    /**
     * Envinfo values the app gives, kept beside the values read from the device.
     */
    public static void setDeviceParams(Map<String, Object> params) {
        // Copies the map, so later changes by the caller don't leak in; a null map throws
        // NullPointerException here.
        deviceParams = new HashMap<>(params);
    }

    /**
     * Reads the device's own IP address now and then again every intervalMs.
     */
    public static void refreshIpAddress(Context context, long intervalMs) {
        // The first read runs on the calling thread, so the address is set before this returns;
        // later reads run on LogTaskManager's schedule.
        ipAddress = readIpAddress();
        LogTaskManager.getInstance().scheduleRepeating("refreshIpAddress", new Runnable() {
            @Override
            public void run() {
                ipAddress = readIpAddress();
            }
        }, intervalMs);
    }

    /**
     * The device's model, OS version, IP address and advertising ids, then the app's params.
     */
    public static Map<String, Object> getDeviceParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("model", Build.MODEL);
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("ip", ipAddress);
        params.put("oaid", oaid);
        params.put("gaid", gaid);
        // Added last, so an app value under a device key name, such as ip, replaces the value read
        // here.
        params.putAll(deviceParams);
        return params;
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback, or "".
     */
    private static String readIpAddress() {
        try {
            // NetworkInterface.getNetworkInterfaces can return null when there are no interfaces,
            // which makes Collections.list throw; the catch turns that into "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped, so an interface that has only IPv6 contributes
                    // nothing.
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no address
        }
        return "";
    }
}
