/*
 * Hashes a string with MD5 and renders the 16-byte digest as hex: md5 gives 32 lowercase
 * characters, md5Upper gives the same in uppercase, and md5Short gives the middle 16 lowercase
 * characters. Each method encodes the input with the platform default charset, so the same text
 * can hash differently where that charset differs.
 */
package com.ew.commonlogsdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public String value;

    public final static String md5(String s) {
        String text = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // A null s throws NullPointerException here, and it is not caught.
            messageDigest.update(s.getBytes());

            byte[] digest = messageDigest.digest();
            for (byte digestByte : digest) {
                // The widened byte is signed, so adding 256 maps -128..-1 onto 128..255; for
                // example, byte -1 becomes 255 and prints as ff.
                int i = digestByte;
                if (i < 0) {
                    i += 256;
                }
                // Integer.toHexString drops leading zeros, so values under 16 get a 0 first to
                // keep two characters per byte; for example, 10 gives 0a.
                if (i < 16) {
                    text += "0";
                }
                text = text + Integer.toHexString(i);
            }
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the error is printed and the empty string is returned.
            e.printStackTrace();
        }
        return text;
    }



    public final static String md5Upper(String s) {
        String text = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(s.getBytes());

            byte[] digest = messageDigest.digest();
            StringBuffer buf = new StringBuffer("");
            for (byte digestByte : digest) {
                int i = digestByte;
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            text = buf.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * 取32位中间16位
     */
    public final static String md5Short(String s) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(s.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuffer buf = new StringBuffer("");
            for (byte digestByte : digest) {
                int i = digestByte;
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            // Takes hex characters 8 to 23 of the 32, which are digest bytes 4 through 11.
            return buf.toString().substring(8, 24);
        } catch (NoSuchAlgorithmException e) {
            System.out.println(e);
        }
        // Reached only when MD5 is unavailable, so unlike md5 and md5Upper this method yields null
        // rather than an empty string.
        return null;

    }


    public static void main(String[] args) {
        String text = md5("test" + "|" + "sffd" + "|" + "sfsdf" + "|" + 11654646 + "|" + "sfesdf3KfdKKKJ");
        System.out.println(text);
    }


}
