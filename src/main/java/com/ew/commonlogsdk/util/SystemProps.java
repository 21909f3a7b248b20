/*
 * Reads Android system properties by calling the hidden android.os.SystemProperties.get through
 * reflection, falling back to the given default on any failure.
 */
package com.ew.commonlogsdk.util;

import com.ew.commonlogsdk.util.reflect.ReflectInvoker;

import java.lang.reflect.InvocationTargetException;

public class SystemProps {


    /**
     * Cached after the first successful Class.forName; a failed lookup is tried again on the next
     * call.
     */
    private static Class<?> systemPropsClass;

    private static Class getSystemPropsClass() throws ClassNotFoundException {
        if (systemPropsClass == null) {
            systemPropsClass = Class.forName("android.os.SystemProperties");
        }
        return systemPropsClass;
    }


    private static String invokeGet(String key, String defaultValue)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
        return (String) ReflectInvoker.invokeStatic(getSystemPropsClass(), "get", new Object[]{key, defaultValue});
    }

    public static String get(String key, String defaultValue) {
        try {
            return invokeGet(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }

    }


    public static boolean containsKey(String key) {
        // A property that exists but is set to the empty string reads as absent.
        return !get(key, "").equals("");
    }

}
