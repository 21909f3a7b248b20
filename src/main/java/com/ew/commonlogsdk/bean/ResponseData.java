/*
 * Carries a reply's body text, the server clock offset, and the method number of the request that
 * got it; BaseRequest fills in the method after parsing.
 */
package com.ew.commonlogsdk.bean;

/**
 * A request's reply: its data, the server clock offset, and the method of the request.
 */
public class ResponseData {

    private String data;
    /**
     * Milliseconds to add to the local time.
     */
    private long timeOffset;
    private int method;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Local time plus the offset the reply gave.
     */
    public long getServerTime() {
        // Computed at each call, so it follows the local clock: with an offset of 2000 and a local
        // time of 1000 it returns 3000.
        return System.currentTimeMillis() + timeOffset;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }
}
