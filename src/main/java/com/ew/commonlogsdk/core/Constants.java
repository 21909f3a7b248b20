/*
 * resolve returns PLACEHOLDER_A when flag is true and PLACEHOLDER_B otherwise. The tier argument
 * is not read.
 */
package com.ew.commonlogsdk.core;

public final class Constants {

    private static final String PLACEHOLDER_A = "";
    private static final String PLACEHOLDER_B = "";

    static String resolve(int tier, boolean flag) {
        return flag ? PLACEHOLDER_A : PLACEHOLDER_B;
    }
}
