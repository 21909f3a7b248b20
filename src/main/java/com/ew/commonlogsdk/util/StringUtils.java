/*
 * Null-tolerant string helpers covering emptiness and blankness tests, comparisons, hex encoding,
 * random alphanumeric and digit strings, whitespace removal and gzip compression. All members are
 * static, and none keeps state apart from the shared Random used by randomAlphanumeric.
 */
package com.ew.commonlogsdk.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StringUtils {

    private StringUtils() {
        // Throws even when called through reflection, so no instance can exist.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0 || "".contentEquals(str);
    }

    public static boolean isAllEmpty(final CharSequence... values) {
        // A null or empty argument list counts as all empty; otherwise the first non-empty value
        // returns false.
        if (values == null || values.length == 0) {
            return true;

        }
        for (final CharSequence value : values) {
            if (!TextUtils.isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmptyObject(final Object obj) {
        if (obj == null) {
            return true;
        }

        if (obj instanceof CharSequence) {
            return isEmpty((CharSequence) obj);
        }

        // Only empty text and empty JSON containers count as empty; any other non-null object,
        // such as 0 or an empty java.util.List, is not empty.
        if (obj instanceof JSONArray && ((JSONArray) obj).length() == 0) {
            return true;
        }
        if (obj instanceof JSONObject && ((JSONObject) obj).length() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        final int len = str.length();
        for (int i = 0; i < len; i++) {
            // Stops at the first non-whitespace character, so an empty string counts as blank.
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2) {
            return true;
        }
        if (cs1 == null || cs2 == null) {
            return false;
        }
        final int n = cs1.length();
        if (n != cs2.length()) {
            return false;
        }
        // Two Strings are compared with String.equals; other CharSequence types are compared
        // character by character after the length check.
        if (cs1 instanceof String && cs2 instanceof String) {
            return cs1.equals(cs2);
        }
        for (int i = 0; i < n; i++) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static boolean equalsAll(final String text, final String... extArray) {
        if (extArray == null) {
            // A null array matches only a null text, and an empty array matches any text.
            return TextUtils.equals(text, null);
        }
        for (final String extText : extArray) {
            if (!TextUtils.equals(text, extText)) {
                return false;
            }
        }
        return true;
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public static String nullIfEmpty(final String str) {
        return TextUtils.isEmpty(str) ? null : str;
    }

    public static int safeLength(final CharSequence text) {
        return text == null ? 0 : text.length();
    }

    public static String toHex(byte[] buf) {
        if (buf == null) {
            return null;
        }
        if (buf.length == 0) {
            return "";
        }
        // Each byte becomes two uppercase hex digits; for example, 5 gives 05 and -1 gives FF.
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

    private static final String LOWER_ALNUM_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private static final String DIGIT_CHARS = "0123456789";

    private static Random random = new Random();

    /**
     * The table has 72 entries and lists the ten digits twice, so each digit is twice as likely to
     * be picked as each letter.
     */
    private static char[] ALNUM_CHARS = ("0123456789abcdefghijklmnopqrstuvwxyz" +
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

    public static String randomAlphanumeric(int len) {
        if (len < 1) {
            return "";
        }

        char[] chs = new char[len];
        for (int i = 0; i < len; i += 1) {
            // Any of the array's indexes.
            int x = random.nextInt(ALNUM_CHARS.length);
            chs[i] = ALNUM_CHARS[x];
        }
        return new String(chs);
    }

    public static String randomDigits(int len) {
        if (len < 1) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i += 1) {
            // Math.random() is always below 1, so x stays within 0..9.
            int x = (int) (Math.random() * DIGIT_CHARS.length());
            sb.append(DIGIT_CHARS.charAt(x));
        }
        return sb.toString();
    }

    public static String removeWhitespace(String src) {

        if (src == null) {
            return "";
        }
        // Matches runs of whitespace, including empty runs that replaceAll turns into nothing, so
        // "a b\n" becomes "ab".
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        Matcher m = p.matcher(src);
        return m.replaceAll("");
    }

    public static byte[] gzip(byte[] content) {
        // Null or empty input returns null rather than an empty gzip stream.
        if (content == null || content.length == 0) {
            return null;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(content);
            // Closing writes the gzip trailer, so os holds a complete stream only after this line.
            gos.close();
        } catch (Exception e) {
        }

        return os.toByteArray();
    }
}
