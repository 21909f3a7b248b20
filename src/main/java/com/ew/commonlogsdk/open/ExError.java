/*
 * Pairs an int code with a message; both fields are final, so an error never changes once it is
 * made.
 */
package com.ew.commonlogsdk.open;

/**
 * An SDK error: a code from ExErrorCodes and a message.
 */
public class ExError {

    private final int code;
    private final String msg;

    public ExError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        // For code 3 and message x this gives the text ExError{code=3, msg='x'}.
        return "ExError{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
