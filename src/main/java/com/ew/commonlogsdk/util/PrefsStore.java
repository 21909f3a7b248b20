/*
 * Persists key-value settings in one private SharedPreferences file, opened lazily through
 * SdkManager's context on first use. Strings written by putEncryptedString are Base64-encoded and
 * getString decodes them, so the two must be used as a pair. Numbers and booleans are stored as
 * they are, while Serializable objects are Java-serialized and kept as an uppercase hex string.
 * Every write uses commit(), so it finishes on the calling thread before returning.
 */
package com.ew.commonlogsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ew.commonlogsdk.core.SdkManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class PrefsStore {

    private static final String PREFS_NAME = "EwEventSDK";

    private static SharedPreferences prefs;

    private PrefsStore() {
    }

    /**
     * Synchronized so that concurrent first calls open the file once; SdkManager must have a
     * context before any read or write.
     */
    private static synchronized SharedPreferences getSharedPreferences() {
        if (prefs == null) {
            prefs = SdkManager.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    private static SharedPreferences prefs() {
        return getSharedPreferences();
    }


    public static void putEncryptedString(String key, String value) {
        // Empty or null values skip encoding; passing a null value to putString removes the key.
        if (!TextUtils.isEmpty(value)) {
            value = String.valueOf(Base64.encode(value.getBytes()));
        }
        prefs().edit().putString(key, value).commit();
    }

    public static String getString(final String key) {
        return getString(key, "");
    }

    public static String getString(final String key, final String defaultValue) {
        // Reads with an empty default, so an absent key and a stored empty value both fall back to
        // defaultValue.
        String v = prefs().getString(key, "");
        if (TextUtils.isEmpty(v)) {
            return defaultValue;
        } else {
            try {
                // Assumes the value was written by putEncryptedString; a string that fails to
                // decode returns defaultValue instead of throwing.
                return new String(Base64.decode(v.toCharArray()), StandardCharsets.UTF_8);
            } catch (Exception e) {
            }
            return defaultValue;
        }
    }


    public static void putInt(String key, Integer value) {
        // A null Integer fails on unboxing with NullPointerException.
        prefs().edit().putInt(key, value).commit();
    }

    public static Integer getInteger(final String key) {
        return getInteger(key, 0);
    }

    public static Integer getInteger(final String key, final Integer defaultValue) {
        // As with the other typed getters, a key stored under a different type makes
        // SharedPreferences throw ClassCastException.
        return prefs().getInt(key, defaultValue);
    }


    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public static Long getLong(final String key) {
        return getLong(key, 0);
    }

    public static Long getLong(final String key, final long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }


    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).commit();
    }

    public static float getFloat(final String key) {
        return getFloat(key, 0F);
    }

    public static float getFloat(final String key, final float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    public static void putBoolean(String key, Boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static Boolean getBoolean(final String key) {
        return getBoolean(key, false);
    }

    public static Boolean getBoolean(final String key, final Boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }


    public static void putObject(String key, Serializable obj) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(obj);
            byte[] bytes = baos.toByteArray();
            // Hex-encodes the serialized bytes so they fit in a string preference; an IOException
            // leaves the stored value unchanged.
            String value = toHex(bytes);
            prefs().edit().putString(key, value).commit();
        } catch (IOException e) {
        }
    }

    public static <T extends Serializable> T getObject(String key, Class<T> clazz) {
        if (prefs().contains(key)) {
            String result = prefs().getString(key, "");
            // A value that is not even-length hex gives null here, which makes the stream
            // constructor fail, and the method then returns null.
            byte[] bytes = fromHex(result);
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                 ObjectInputStream ois = new ObjectInputStream(bais)) {
                // The cast is unchecked, so a stored object of another type surfaces as
                // ClassCastException where the caller uses the result.
                return (T) ois.readObject();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static String toHex(byte[] buf) {
        if (buf == null) {
            return null;
        }
        if (buf.length == 0) {
            return "";
        }
        // Each byte becomes two uppercase hex digits; for example, 10 gives 0A and -1 gives FF.
        StringBuilder result = new StringBuilder(buf.length);
        for (byte data : buf) {
            String hex = Integer.toHexString(0xff & data);
            if (hex.length() < 2) {
                result.append(0);
            }
            result.append(hex.toUpperCase());
        }
        return result.toString();
    }

    private static byte[] fromHex(String hex) {
        hex = hex.toUpperCase().trim();
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i++) {
            // i advances twice per round, once by ++i below and once by the loop, so i / 2 after
            // the increment is the byte index: for 0A, i ends at 1 and result[0] = 0*16 + 10.
            int nibble0 = hex.charAt(i);
            if (nibble0 >= '0' && nibble0 <= '9') {
                nibble0 -= '0';
            } else if (nibble0 >= 'A' && nibble0 <= 'F') {
                // Subtracting 'A' - 10 maps A..F to 10..15; lowercase input was already uppercased
                // above.
                nibble0 -= 'A' - 10;
            } else {
                return null;
            }
            int nibble1 = hex.charAt(++i);
            if (nibble1 >= '0' && nibble1 <= '9') {
                nibble1 -= '0';
            } else if (nibble1 >= 'A' && nibble1 <= 'F') {
                nibble1 -= 'A' - 10;
            } else {
                return null;
            }
            result[i / 2] = (byte) (nibble0 * 16 + nibble1);
        }
        return result;
    }
}
