/*
 * Defines negative SDK error codes from -100000 down to -100017 and classifies ExError instances
 * by code. isFatalError covers codes at or below -100000, minus two exceptions. isBusinessError
 * covers positive codes. getErrorName maps codes to labels and groups the data errors under one
 * name. A null error is neither fatal nor a business error.
 */
package com.ew.commonlogsdk.core;

import com.ew.commonlogsdk.open.ExError;

public class ExErrorCodes {

    public static final int NETWORK_UNAVAILABLE = -100000;
    public static final int REQUEST_EXCEPTION = -100001;
    public static final int REQUEST_PARAM_INVALID = -100002;
    public static final int DATA_ERROR_3 = -100003;
    public static final int DATA_ERROR_4 = -100004;
    public static final int DATA_ERROR_5 = -100005;
    public static final int DATA_ERROR_6 = -100006;
    public static final int RESPONSE_NULL_DATA = -100007;
    public static final int DATA_ERROR_8 = -100008;
    public static final int RESPONSE_NOT_OK = -100009;
    public static final int TIME_OUT = -100010;
    public static final int DATA_ERROR_11 = -100011;

    public static final int DATA_ERROR_12 = -100012;
    public static final int DATA_ERROR_13 = -100013;
    public static final int DATA_ERROR_14 = -100014;
    public static final int ORDER_DUPLICATED = -100015;
    public static final int ERROR_16 = -100016;
    public static final int ERROR_17 = -100017;


    public static boolean isFatalError(ExError err) {
        if (err == null) {
            return false;
        }
        int code = err.getCode();
        // Every SDK error code counts except DATA_ERROR_14 and ERROR_17
        return code <= NETWORK_UNAVAILABLE && code != DATA_ERROR_14 && code != ERROR_17;
    }

    public static boolean isBusinessError(ExError err) {
        if (err == null) {
            return false;
        }
        int code = err.getCode();
        // Zero and negative codes are never business errors, so this set and the fatal set do not
        // overlap. Codes from -99999 to 0 fall in neither.
        return code > 0;
    }

    public static String getErrorName(int code) {
        // ERROR_16, ERROR_17 and every code not listed fall through to UNKNOWN_ERROR.
        // DATA_ERROR_14 is named DATA_ERROR even though it is not fatal.
        switch (code) {
            case NETWORK_UNAVAILABLE:
                return "NETWORK_UNAVAILABLE";
            case REQUEST_EXCEPTION:
                return "REQUEST_EXCEPTION";
            case REQUEST_PARAM_INVALID:
                return "REQUEST_PARAM_INVALID";
            case DATA_ERROR_3:
            case DATA_ERROR_4:
            case DATA_ERROR_5:
            case DATA_ERROR_6:
            case DATA_ERROR_8:
            case DATA_ERROR_11:
            case DATA_ERROR_12:
            case DATA_ERROR_13:
            case DATA_ERROR_14:
                return "DATA_ERROR";
            case RESPONSE_NULL_DATA:
                return "RESPONSE_NULL_DATA";
            case RESPONSE_NOT_OK:
                return "RESPONSE_NOT_OK";
            case TIME_OUT:
                return "TIME_OUT";
            case ORDER_DUPLICATED:
                return "ORDER_DUPLICATED";
            default:
                return "UNKNOWN_ERROR";
        }
    }
}
